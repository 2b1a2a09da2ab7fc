package unnamed;

/** The image paths of ImagePaths under the name the image cache reads them by. */
public final class Resources {
    public static final String[] names = ImagePaths.imagePaths;
}
