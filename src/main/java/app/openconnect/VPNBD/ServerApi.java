/*
 * Retrofit declaration of one form-encoded POST to the "details" path of ApiHelper.baseUrl. Its
 * reply body comes back as a plain String through the scalars converter that ApiHelper sets up.
 */
package app.openconnect.VPNBD;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ServerApi {
    // type is 1 for du and 3 for etisalat and wifi.
    @FormUrlEncoded
    @POST("details")
    Call<String> getDetails(@Field("username") String username,
                            @Field("password") String password,
                            @Field("type") int type,
                            @Field("device_id") String deviceId,
                            @Field("mac") String mac,
                            @Field("app_id") String appId);
}
