package mobi.calrono.appsv2.adapters;

import e.v.b0;

/**
 * Uses whatever t0 and l0 do; the three l0 calls run in this fixed order, each with a fresh
 * instance.
 */
public class FieldListAdapter extends b0 {
    public FieldListAdapter() {
        super();
        this.t0(0);

        this.l0(new e.v.d_2());
        this.l0(new e.v.f_2());
        this.l0(new e.v.e_2());
    }
}
