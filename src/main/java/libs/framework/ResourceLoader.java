package libs.framework;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Opens a resource pack among the assets.
 */
final class ResourceLoader {

	/**
	 * A stream that reset() takes back to the start of the asset, as PackedResources needs
	 * before each entry.
	 */
	static InputStream openStream(String assetName) {
		DataReader r = openReader(assetName);
		return new ByteArrayInputStream(r.getBuffer(), 0, r.length());
	}

	static DataReader openReader(String assetName) {
		return SaveFiles.openAsset(assetName);
	}
}
