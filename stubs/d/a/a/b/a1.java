// Stand-in for ExoPlayer's Player.EventListener default-method holder (obfuscated name a1): the
// no-op defaults that listener overrides delegate to.
package d.a.a.b;

public final class a1 {
    private a1() {}

    public static void a(b1.a listener, boolean isLoading) {}
    public static void b(b1.a listener, boolean enabled) {}
    public static void c(b1.a listener, boolean isLoading) {}
    public static void e(b1.a listener, q0 mediaItem, int reason) {}
    public static void f(b1.a listener, boolean playWhenReady, int state) {}
    public static void h(b1.a listener, int state) {}
    public static void i(b1.a listener, int repeatMode) {}
    public static void l(b1.a listener, int shuffleMode) {}
    public static void m(b1.a listener) {}
    public static void n(b1.a listener, n1 timeline, int reason) {}
    public static void o(b1.a listener, n1 timeline, Object manifest, int reason) {}
}
