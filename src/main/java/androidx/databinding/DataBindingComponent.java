package androidx.databinding;

/**
 * The app's binding component, which the data-binding processor generates in a normal build. The
 * app's layouts use no binding adapters that need an instance, so it declares no getters.
 */
public interface DataBindingComponent {
}
