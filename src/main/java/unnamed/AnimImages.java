package unnamed;

/** The animation names of SpriteNames under the name the animation loader reads them by. */
public final class AnimImages {
    public static final String[] names = SpriteNames.spriteNames;
}
