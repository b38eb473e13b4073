/**
 * Plain mutable holder of three public strings, each null until assigned.
 */
public final class AdItem {
	public String image;
	public String description;
	public String url;
}
