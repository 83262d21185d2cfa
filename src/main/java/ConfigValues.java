/**
 * Holds a single static default size, 320, which any code may reassign at runtime.
 */
final class ConfigValues {

	public static int defaultSize = 320;

}
