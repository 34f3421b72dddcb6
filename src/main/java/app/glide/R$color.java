/*
 * Integer resource IDs for the app's colors, read through these static fields.
 */
package app.glide;

public abstract class R$color {
    public static int brand_cobalt = 2131099684;
    public static int web_background = 2131100675;
}
