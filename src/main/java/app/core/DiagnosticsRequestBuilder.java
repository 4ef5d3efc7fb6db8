/*
 * Builds authenticated POST requests that upload diagnostic JSON to an endpoint chosen by kind.
 * buildRequest checks the token and the kind, then hands the body to trimBody. trimBody either
 * passes the body through or shrinks its events array to fit a 65536-byte limit. Any failed step
 * makes buildRequest return null rather than throw.
 */
package app.core;

import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DiagnosticsRequestBuilder {
   public static final DiagnosticsRequestBuilder INSTANCE = new DiagnosticsRequestBuilder();
   /**
    * The kind becomes the last URL path segment, so only these four values can reach the request
    * path.
    */
   private static final Set<String> allowedKinds = SetsKt.setOf(new String[]{"latest", "errors", "device", "trace"});
   private static final MediaType jsonType = MediaType.get("application/json");

   private DiagnosticsRequestBuilder() {
   }

   public final Request buildRequest(String kind, String body, String jwt) {
      Intrinsics.checkNotNullParameter(kind, "kind");
      Intrinsics.checkNotNullParameter(body, "body");
      Intrinsics.checkNotNullParameter(jwt, "jwt");
      // A token made only of whitespace counts as blank, so it yields null before the kind is
      // checked.
      if (StringsKt.isBlank(jwt)) {
         return null;
      } else if (!allowedKinds.contains(kind)) {
         return null;
      } else {
         byte[] payload = this.trimBody(body);
         return payload == null ? null : (new Request.Builder()).url("https://diag.example/api/diag/" + kind).header("Authorization", "Bearer " + jwt).post(RequestBody.create(payload, jsonType)).build();
      }
   }

   public final byte[] trimBody(String body) {
      Intrinsics.checkNotNullParameter(body, "body");
      byte[] bytes = body.getBytes(Charsets.UTF_8);
      Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
      // Bodies at or under the limit are sent unchanged without being parsed, so even non-JSON
      // text passes here.
      if (bytes.length <= 65536) {
         return bytes;
      } else {
         JSONObject obj;
         try {
            obj = new JSONObject(body);
         } catch (Throwable e) {
            obj = null;
         }

         if (obj == null) {
            return null;
         } else {
            JSONArray arr = obj.optJSONArray("events");
            if (arr == null) {
               return null;
            } else {
               // Drop events from the front until the encoded payload fits in 65536 bytes.
               while(arr.length() > 0) {
                  // Each pass re-serializes the whole object, so the result can differ in
                  // formatting from the input. Example: a 70,000-byte body with 1,000-byte events
                  // loses about 1,001 bytes per removal (the event plus its comma) and first fits
                  // after five removals.
                  arr.remove(0);
                  String json = obj.toString();
                  Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
                  byte[] trimmed = json.getBytes(Charsets.UTF_8);
                  Intrinsics.checkNotNullExpressionValue(trimmed, "getBytes(...)");
                  if (trimmed.length <= 65536) {
                     return trimmed;
                  }
               }

               // Reached when the object is still over the limit after every event has been
               // removed.
               return null;
            }
         }
      }
   }
}
