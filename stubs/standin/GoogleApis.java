/*
 * Stand-in for Google's sign-in token endpoint (oauth2.googleapis.com: a plain stand-in that issues a token)
 * and a small working object store for the bucket "bytrain" (storage.googleapis.com): objects are inserted by
 * name, simply or by a resumable upload, and read back as media; an unknown name is 404 Not Found.
 */
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandIn.Request;

public class GoogleApis implements StandIn.Site {

	private static final String OBJECTS = "/storage/v1/b/bytrain/o/";
	private static final String UPLOAD = "/upload/storage/v1/b/bytrain/o";

	/** the bucket's objects by name */
	public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
	/** a test's own switch: the store answers every request with an error */
	public volatile boolean failing;
	/** resumable uploads: upload id -> object name */
	private final Map<String, String> uploads = new ConcurrentHashMap<>();

	@Override
	public void handle(Request request) throws Exception {
		if (request.host.startsWith("oauth2.")) {
			request.send(200, "application/json", "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
		} else if (failing) {
			request.send(503, "application/json", "{\"error\":{\"code\":503,\"message\":\"Service Unavailable\"}}");
		} else if (request.path.startsWith(UPLOAD)) {
			upload(request);
		} else if (request.path.startsWith(OBJECTS) && request.method.equals("GET")) {
			// Always returns the object's bytes here; the real JSON API returns the object's
			// metadata unless alt=media is asked for.
			byte[] data = objects.get(URLDecoder.decode(request.path.substring(OBJECTS.length()), StandardCharsets.UTF_8));
			if (data == null) {
				request.send(404, "application/json", "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
			} else {
				request.send(200, "application/octet-stream", data);
			}
		} else {
			request.send(404, "application/json", "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
		}
	}

	private void upload(Request request) throws Exception {
		String id = request.param("upload_id");
		if ("resumable".equals(request.param("uploadType")) && id.isEmpty()) {
			id = UUID.randomUUID().toString();
			uploads.put(id, request.param("name"));
			request.redirectHeader("https://storage.googleapis.com" + UPLOAD + "?uploadType=resumable&upload_id=" + id);
			request.send(200, "application/json", "");
			return;
		}
		String name = id.isEmpty() ? request.param("name") : uploads.remove(id);
		objects.put(name, request.body);
		request.send(200, "application/json", "{\"bucket\":\"bytrain\",\"name\":\"" + name + "\",\"size\":\"" + request.body.length + "\"}");
	}
}
