package library;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import velvinix.Util;

/**
 * Sends HTTP requests and passes the results on to the unity layer.
 */
public class Controller {
    /**
     * The queue used for requests.
     */
    private RequestQueue queue = null;

    /**
     * Context from calling native activity
     */
    private Context context = null;

    /**
     * Url of the server.
     */
    private String uri = null;

    /**
     * Starting timestamp of the request.
     */
    private long startTime = 0;

    /**
     * Ending timestamp of the request.
     */
    private long endTime = 0;

    /**
     * Leaves uri null, so only the methods that take a full url per call can be used;
     * sendHttpRequest posts to uri and needs the other constructor.
     */
    public Controller(Context con) {
        this.context = con;
        queue = Volley.newRequestQueue(context);
    }

    /**
     * Constructor with server url. The context and url are needed
     * for sending post requests.
     *
     * @param u Url of the request.
     * @param c Context of calling activity.
     */
    public Controller(String u,Context c) {
        this.uri = u;
        this.context = c;
        queue = Volley.newRequestQueue(context);
    }

    /**
     * Send the http request with given parameters. Once the response is received, it is handled using the
     * processResponse().
     *
     * @param controller Name of server controller which is expected to handle the request.
     * @param action Name of the action this request.
     * @param parameters Parameters of the request. 
     * @param sendToUnity Flag indicting if the response should be send to unity layer.
     * @param additionalInfo Info specific to the request caller. if sendToUnity is true, 
     *                       this is information sent by unity layer, has to be send back.
     */
    public void sendHttpRequest(final String controller,final String action,final HashMap<String, String> parameters,
                                boolean sendToUnity, final String additionalInfo) {
        // Anything thrown while building or queueing the request is only logged; Unity gets no
        // message for this call.
        try {
            Log.i("WORDON", "Native call: Controller:" + controller + ";Action:" + action+ " sending request");
            startTime = Util.getCurrentTimestampMs();

            StringRequest sr = new StringRequest(Request.Method.POST,uri,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            endTime = Util.getCurrentTimestampMs();
                            // Integer division truncates, so a 1999 ms round trip logs as 1sec.
                            Log.i("WORDON", "Native call: Controller:" + controller + ";Action:" + action+ " success response time " +
                             (endTime-startTime)/1000+"sec");

                            Log.i("WORDON", "Native call: Controller:" + controller + ";Action:" + action+ " success response "+response);

                            //proxy response to unity layer, if requested
                            if(sendToUnity) {
                                JSONObject j;
                                try {
                                    // For controller "track" the payload starts empty. Others echo
                                    // additionalInfo back, falling back to an empty object when it
                                    // is not valid JSON.
                                    if(controller.equals("track")) {
                                        j = new JSONObject();
                                    } else {
                                        j = new JSONObject(additionalInfo);
                                    }
                                } catch (JSONException je) {
                                    je.printStackTrace();
                                    j = new JSONObject();
                                }
                                try {
                                    j.put("response",response.replaceAll("\"","\\\""));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The first two arguments must match a Unity GameObject name and a
                                // method on it; the payload is one JSON string.
                                UnityPlayer.UnitySendMessage("ConnectionController", "HandleResultFromAndroid", j.toString());
                            }  else {
                                //track data: handle it natively (non unity request)
                                processResponse(response);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Every failure is reported to Unity, whether sendToUnity was set or
                            // not.
                            Log.i("WORDON", "Controller:" + controller + ";Action:" + action + " error response:" + error.getMessage());
                            // Return back errors always to be handled by unity layer code
                            JSONObject j;
                            try {
                                j = new JSONObject();
                                j.put("response", "");
                                j.put("c",controller);
                                j.put("a",action);
                                // Requires a "data" entry in parameters.
                                j.put("requestData",parameters.get("data").replaceAll("\"","\\\""));
                                // The error path always reports -1 and isHttpError true;
                                // isNetworkError separates connection failures from other Volley
                                // errors.
                                j.put("responseCode",-1);
                                j.put("isHttpError",true);
                                j.put("isNetworkError",error instanceof NetworkError);
                                j.put("error",error.getMessage());
                            } catch (JSONException je) {
                                je.printStackTrace();
                                j = new JSONObject();
                            }

                            UnityPlayer.UnitySendMessage("ConnectionController", "HandleRequestAndResultDataFromAndroid", j.toString());
                        }
                    }) {

                // Volley calls this on its network thread before onResponse, and only for
                // responses it accepts; statuses outside 2xx reach onErrorResponse instead. Unity
                // therefore gets this message in addition to any sent from onResponse.
                @Override
                protected  Response<String> parseNetworkResponse(NetworkResponse response) {
                    // Decoded with the platform default charset, while super decodes by the
                    // charset in the response headers.
                    String data = new String(response.data);
                    // Return back responses always to be handled by unity layer code
                    JSONObject j;
                    try {
                        j = new JSONObject();
                        j.put("response", data.replaceAll("\"","\\\""));
                        j.put("c",controller);
                        j.put("a",action);
                        j.put("requestData",parameters.get("data").replaceAll("\"","\\\""));
                        j.put("responseCode",response.statusCode);
                        j.put("isHttpError",false);
                        j.put("isNetworkError",false);
                        j.put("error","");
                    } catch (JSONException je) {
                        je.printStackTrace();
                        j = new JSONObject();
                    }
                    UnityPlayer.UnitySendMessage("ConnectionController", "HandleRequestAndResultDataFromAndroid", j.toString());
                    // super builds the string that is later handed to onResponse.
                    return super.parseNetworkResponse(response);
                }

              @Override
                protected Map<String, String> getParams() {
                    // Volley form-encodes this map into the POST body.
                    return parameters;
                }

                @Override
                public Map<String,String> getHeaders() throws AuthFailureError {
                    // These headers replace Volley's defaults; the Content-Type matches the
                    // form-encoded body built from getParams.
                    HashMap<String,String> headers = new HashMap<String,String>();
                    headers.put("Content-Type","application/x-www-form-urlencoded");
                    return headers;
                }
            };

            // Each send goes to the network; no cached reply is served.
            sr.setShouldCache(false);
            queue.add(sr);

        } catch(Exception e) {
            Util.LogException(e);
        }
    }

    /**
     * Method to handle server response.
     *
     * @param resp Response body string in json format.
     */
    public void processResponse(String resp) {
        try {
            Log.i("WORDON","Got response:" + resp);
            // Expects the keys s, c, a and d; a missing key throws and is only logged, so no
            // handler runs.
            JSONObject res = new JSONObject(resp);
            boolean success = res.getBoolean("s");
            String controller = res.getString("c");
            String action = res.getString("a");
            JSONObject data = res.getJSONObject("d");

            //call respective handlers for each controller
            if(controller.equals("track")) {
                Track.respHandler(action, data, success);
            } else if(controller.equals("game")) {
                // Game responses are not handled here
            }  else {
                Log.i("WORDON","Unknown controller received from server:" + resp);
            }
        } catch(Exception e) {
            Util.LogException(e);
        }
    }

    /**
     *  Download an image from url and store in local path.
     *  @param path Path is the url of the image.
     *  @param info Additional information which needs to be send back to unity layer.
     */
    public void downloadImage(String path,final String info) {

        Log.d("WORDON", "Native call: Downloading image " + path);
        // Passing 0, 0 keeps the image at its decoded size, without scaling.
        ImageRequest imageRequest = new ImageRequest(path,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        try {
                            Log.d("WORDON", "image downloaded ");

                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality value 100 is ignored.
                            response.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] byteArray = stream.toByteArray();

                            JSONObject j = new JSONObject(info);
                            String type = j.getString("type");
                            // Non-badge images get a timestamp-based name; badge images are named
                            // by badgeId, so one badge always maps to the same file name.
                            String imageName = "defaultImage_" + Util.getCurrentTimestamp();
                            if( type.equals("badge")) {
                                imageName = j.getString("badgeId") + ".png";
                            }
                            // Unity reads fileName to find the saved image; nativeDownload marks
                            // that the save happened on this side.
                            j.put("fileName",imageName);
                            j.put("nativeDownload",true);
                            Util.SaveFileAs(imageName, byteArray);
                            UnityPlayer.UnitySendMessage("ConnectionController", "HandleImageDownloadResult", j.toString());
                        } catch(Exception e) {
                            e.printStackTrace();
                            // On failure Unity gets info unchanged, without fileName, which lets
                            // it tell a failed download apart.
                            UnityPlayer.UnitySendMessage("ConnectionController", "HandleImageDownloadResult", info);
                        }
                    }
                }, 0, 0, null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Unity is told of every failure; the message, when the error carries
                        // one, is logged.
                        if(error.getMessage()!=null) {
                            Log.d("WORDON", error.getMessage());
                        }
                        UnityPlayer.UnitySendMessage("ConnectionController", "HandleImageDownloadResult", info);
                    }
                });
        imageRequest.setShouldCache(false);
        queue.add(imageRequest);
    }

    /**
     * Send a get request from native android to given url and pass the resulting response to the unity layer
     * @param path Path is the url of the get request.
     */
    public void sendHttpGetRequest(String path,final String controller, final String action,final String info) {
         // Setup failures are only logged; no message reaches Unity.
         try {
             Log.i("WORDON", "Native call: Controller:" + controller + ";Action:" + action+ " sending get request");
             startTime = Util.getCurrentTimestampMs();

             StringRequest sr = new StringRequest(Request.Method.GET,path,
                     new Response.Listener<String>() {
                         @Override
                         public void onResponse(String response) {
                             endTime = Util.getCurrentTimestampMs();
                             Log.i("WORDON", "Native call: Controller:" + controller + ";Action:" + action +
                                     " success response time " + (endTime-startTime)/1000+"sec");

                             Log.i("WORDON", "Native call: Controller:" + controller + ";Action:" + action +
                                     " success response "+response);

                             try {
                                 JSONObject j = new JSONObject();
                                 j.put("controller", controller);
                                 j.put("action", action);
                                 // info is passed back as a plain string, not parsed as JSON.
                                 j.put("info", info);
                                 j.put("response", response.replaceAll("\"","\\\""));
                                 
                                 UnityPlayer.UnitySendMessage("ConnectionController", "HandleGetResultFromAndroid", j.toString());
                             } catch (Exception e) {
                                 e.printStackTrace();
                             }
                         }
                     },
                     new Response.ErrorListener() {
                         // Failures are only logged; Unity gets no message for a failed GET.
                         @Override
                         public void onErrorResponse(VolleyError error) {
                             Log.i("WORDON", "Controller:"+controller +";Action:" +action+" error response:"+error.getMessage());
                         }
                     }) {

                 @Override
                 protected  Response<String> parseNetworkResponse(NetworkResponse response) {
                     return super.parseNetworkResponse(response);
                 }
             };

             sr.setShouldCache(false);
             queue.add(sr);

         } catch(Exception e) {
             Util.LogException(e);
         }
     }

    /**
     * Send a file download request to given url, save the file and pass the result to the unity layer
     * @param controller Controller identifier (track,game) whichever handles the request.
     * @param action Action name to identify if this is a file download request.
     * @param path Path is the url of the get request.
     * @param info Original unity information.
     */
    public void sendFileDownloadRequest(String path,final String controller, final String action,final String info) {
        try {
            Log.d("WORDON", "Native call: File download " + path);
            
            // No params are sent; getParams returns null for this request.
            InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, path,
                    new Response.Listener<byte[]>() {
                        @Override
                        public void onResponse(byte[] response) {
                            // A null body is dropped without telling Unity.
                            if (response!=null) {
                                try {
                                    // info must be JSON with a fileName; otherwise the exception
                                    // is logged and Unity is not notified.
                                    JSONObject j = new JSONObject(info);
                                    j.put("controller", controller);
                                    j.put("action", action);
                                    String name = j.getString("fileName");

                                    Util.SaveFileAs(name, response);

                                    UnityPlayer.UnitySendMessage("ConnectionController","HandleFileDownloadResult",j.toString());
                                } catch (Exception e) {
                                    Log.d("WORDON","UNABLE TO DOWNLOAD FILE");
                                    e.printStackTrace();
                                }
                            }
                        }
                    } ,new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors are only printed; Unity gets no message.
                    error.printStackTrace();
                }
            }, null);

            request.setShouldCache(false);
            queue.add(request);
        } catch (Exception e) {
            Util.LogException(e);
        }
    }

    /**
     * Delivers the raw body bytes without any decoding, so files are saved exactly as received.
     */
    class InputStreamVolleyRequest extends Request<byte[]> {
        private final Response.Listener<byte[]> mListener;
        private Map<String, String> mParams;
        public Map<String, String> responseHeaders;

        public InputStreamVolleyRequest(int method, String url ,Response.Listener<byte[]> listener,
            Response.ErrorListener errorListener, HashMap<String, String> params) {

            super(method, url, errorListener);
            // this request would never use cache.
            setShouldCache(false);
            mListener = listener;
            mParams=params;

        }

        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            return mParams;
        }

        @Override
        protected void deliverResponse(byte[] response) {
            // Volley calls this on the main thread after parsing.
            mListener.onResponse(response);
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            // Kept so the headers can be read after the response is parsed; written on Volley's
            // network thread.
            responseHeaders = response.headers;
            // Cache headers are parsed but unused, since caching is disabled in the constructor.
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
        }
    }
}
