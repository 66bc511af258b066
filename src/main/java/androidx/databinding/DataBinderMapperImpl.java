package androidx.databinding;

/**
 * The mapper that DataBindingUtil loads, which the data-binding processor generates in a normal
 * build: it merges the app's mapper (and through it the library's).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new mobi.calrono.app.DataBinderMapperImpl());
    }
}
