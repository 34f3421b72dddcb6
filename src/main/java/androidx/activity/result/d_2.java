/*
 * Launches an input through the g_2 registry by looking up the request code registered there under
 * key b. Before the code, contract and input go to the registry's b method, the key is added to
 * the registry's d collection. If that call throws, the key is removed again, so a failed launch
 * leaves d as it was. A key with no registered code raises an IllegalStateException. Both values
 * of the mode field a run identical code.
 */
package androidx.activity.result;

import contract.ResultContract;

import java.util.HashMap;

public final class d_2 extends c_2 {
    public final int a;
    public final g_2 d;
    public final String b;
    public final ResultContract c;

    /**
     * The registry, key and contract stay fixed for this launcher; only the input changes from
     * call to call.
     */
    public d_2(g_2 registry, String key, ResultContract launchContract, int mode) {
        super();
        this.a = mode;
        this.d = registry;
        this.b = key;
        this.c = launchContract;
    }

    @Override
    public final void a(Object input) {
        ResultContract launchContract;
        switch (this.a) {
            case 0:
                g_2 registry = this.d;
                HashMap codes = registry.b;
                String key = this.b;
                // The code comes from the registry's b map at launch time, not at construction, so
                // the registration is checked on every call.
                Integer code = (Integer) codes.get(key);
                launchContract = this.c;
                if (code != null) {
                    // The key is added before the call so it is already present while registry.b
                    // runs.
                    registry.d.add(key);
                    try {
                        registry.b(code.intValue(), launchContract, input);
                    } catch (Exception e) {
                        registry.d.remove(key);
                        // The same exception is rethrown after the undo, so the caller still sees
                        // the original failure.
                        throw e;
                    }
                    return;
                } else {
                    // Reached only when the map holds no code for this key.
                    throw new IllegalStateException("Attempting to launch an unregistered ActivityResultLauncher with contract " + launchContract + " and input " + input + ". You must ensure the ActivityResultLauncher is registered before calling launch().");
                }
            default:
                g_2 registry2 = this.d;
                HashMap codes2 = registry2.b;
                String key2 = this.b;
                Integer code2 = (Integer) codes2.get(key2);
                launchContract = this.c;
                if (code2 != null) {
                    registry2.d.add(key2);
                    try {
                        registry2.b(code2.intValue(), launchContract, input);
                    } catch (Exception e) {
                        registry2.d.remove(key2);
                        throw e;
                    }
                    return;
                } else {
                    throw new IllegalStateException("Attempting to launch an unregistered ActivityResultLauncher with contract " + launchContract + " and input " + input + ". You must ensure the ActivityResultLauncher is registered before calling launch().");
                }
        }
    }
}
