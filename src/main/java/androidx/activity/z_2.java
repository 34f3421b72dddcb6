/*
 * Exposes a bound call as a no-argument Refresher: invoking it casts the bound receiver to a0_2,
 * calls its d method and returns Done.INSTANCE.
 */
package androidx.activity;

import core.Done;
import functions.Refresher;
import internal.BoundReference;

public final class z_2 extends BoundReference implements Refresher {
    public final int o;

    public z_2(int arity, Object target, Class owner, String name, String signature, int flags, int extra, int mode) {
        super(arity, target, owner, name, signature, flags, extra);
        this.o = mode;
    }

    @Override
    public final Object invoke() {
        // Both branches run the same call, so the value stored in o never changes what invoke
        // does.
        switch (this.o) {
            case 0:
                ((a0_2) this.receiver).d();
                return Done.INSTANCE;
            default:
                ((a0_2) this.receiver).d();
                return Done.INSTANCE;
        }
    }
}
