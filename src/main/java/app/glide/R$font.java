package app.glide;

/**
 * Resource ID of the one font resource, pretendard.
 */
public abstract class R$font {
    public static int pretendard = 2131296256;
}
