package mobi.calrono.app.email;

import mobi.calrono.app.network.MyCall;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Sends a mail written in NewMailActivity through the user's connected mailbox.
 */
public interface MailApi {

    /**
     * The mail travels as the multipart field "bulkData", with each newly attached file as a part
     * of its own. The answer's "result" is the thread the mail now belongs to.
     */
    @POST("integrations/google/device/gmails/send/")
    MyCall<ResponseBody> sendMail(@Body RequestBody body);
}
