// Part of the stand-in for the app's backend API server: one stored photo (JPEG bytes), served at
// /photos/<id>.jpg.
package backend;

public final class Photo {
	public final String id;
	public final String ownerId;
	public final byte[] jpeg;

	public Photo(String id, String ownerId, byte[] jpeg) {
		this.id = id;
		this.ownerId = ownerId;
		this.jpeg = jpeg;
	}
}
