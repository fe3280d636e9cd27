/*
 * Uploads a cropped portrait image to the server from a background thread and reports the outcome
 * back to the profile screen. onPreExecute stores the application object in myApp and shows a
 * spinner that cannot be cancelled. doInBackground compresses the file and posts it as a multipart
 * form; when the server returns its success code, it passes the returned image URL to
 * uploadUserPicUrl, which makes a second request. The status code then reaches onPostExecute,
 * which maps it to a toast and, on success, pushes image_url into three fragment update methods.
 * myApp and image_url are fields shared across threads, so onPreExecute must run before
 * doInBackground.
 */
package com.example.oa.setting;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.example.oa.util.ImageUtil;
import com.example.oa.util.JSONHelper;
import com.example.oa.util.MyApp;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 上传用户头像异步任务类
 * */
public class PostPortraitTask extends AsyncTask<String, Integer, Integer>{
	private static final String MIME_TYPE = "image/*";
	private static final String CHAR_SET = "UTF-8";
	//压缩图片大小
	private static final int IMAGE_SIZE = 1024 * 500;
	//服务器上传成功返回码
	private static final int SERVER_STATUS_UPLOADED = 0;
	/**
	 * Negative values are the failure outcomes returned by doInBackground and matched in
	 * onPostExecute; 0 is the only success value.
	 */
	private static final int TRY_CATCH_EXCEPTION = -1;
	private static final int SERVER_STATUS_FAILED = -2;
	private static final int PHOTO_UPLOAD_FAILED = -3;//图片数据提交失败
	private static final int SERVER_UNRECEIVED_DATA = -4;//服务端没有接收到图片数据
	private static final int OTHER_INTERNAL_ERROR = -5;//内部其它错误
	//请求连接超时时间
	private static final int CONNECTION_TIMEOUT = 10000;
	//套接字超时时间
	private static final int SO_TIMEOUT = 20000;
	private ProgressDialog progressDialog;
	/**
	 * Held weakly so a pending upload does not keep a finished fragment alive; onPostExecute
	 * checks for null before using it.
	 */
	private WeakReference<ProfileFragment> mFragment;
	private String mStrImagePath;//图片路径
	private MyApp myApp;
	/**
	 * Set on the worker thread only when the server returns a non-empty URL, and read on the UI
	 * thread in onPostExecute.
	 */
	private String image_url;
	
	/**
	 * 
	 * @param strImagePath 图片路径
	 * @param frag 发起上传的ProfileFragment
	 * */
	public PostPortraitTask(String strImagePath,ProfileFragment frag){
		mStrImagePath = strImagePath;
		mFragment = new WeakReference<ProfileFragment>(frag);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Fragment theFragment = mFragment.get();
		// Captured here on the UI thread because doInBackground needs myApp to build both request
		// URLs.
		myApp = (MyApp)theFragment.getActivity().getApplication();
		progressDialog = new ProgressDialog(theFragment.getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在上传头像...");
		// With both cancel options off, the dialog stays up until onPostExecute dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		HttpPost httpPost = null;
		HttpClient httpClient = null;
		// Starts as the server-failure value, so a 200 reply with an unmatched code, an empty URL
		// or a rejected second request all end up reported as SERVER_STATUS_FAILED.
		int nStatusCode = SERVER_STATUS_FAILED;
		StringBuilder sbPostImageUrl = new StringBuilder();
		sbPostImageUrl.append("http://rest.portal.example/");
		sbPostImageUrl.append("?mod=myphoto&fun=post");
		sbPostImageUrl.append("&user_id=");
		sbPostImageUrl.append(myApp.getUserID());
		sbPostImageUrl.append("&rand_code=");
		sbPostImageUrl.append(myApp.getRandCode());
		sbPostImageUrl.append("&versions=");
		sbPostImageUrl.append(myApp.getVersion());
		sbPostImageUrl.append("&stype=");
		// The query carries the session fields from myApp, and stype is 3 in both requests.
		sbPostImageUrl.append(3);
		String strEncodeImageUrl = sbPostImageUrl.toString();
		try {
			URLEncoder.encode(strEncodeImageUrl, CHAR_SET);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			nStatusCode = OTHER_INTERNAL_ERROR;
			return nStatusCode;
		}
		
		try {
			httpPost = new HttpPost(strEncodeImageUrl);
			MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			//封装文件数据
			File fileOriginalFile = new File(mStrImagePath);
			// A missing file returns early, and the finally block still aborts the request that
			// was never sent.
			if(!fileOriginalFile.exists()){
				//文件不存在，直接返回上传失败
				nStatusCode = SERVER_STATUS_FAILED;
				return nStatusCode;
			}
			String strFileName = fileOriginalFile.getName();
			// Compresses with IMAGE_SIZE and 710 by 710 as limits; the form part keeps the
			// original file name even though its bytes come from fileCompress.
			File fileCompress = ImageUtil.compressPhoto(fileOriginalFile, mStrImagePath, strFileName, IMAGE_SIZE, 710, 710);
			//上传的文件body
			FileBody fileBody = new FileBody(fileCompress,strFileName,MIME_TYPE,CHAR_SET);
			FormBodyPart formBodyPart = new FormBodyPart("photo", fileBody);
			multipartEntity.addPart(formBodyPart);
			// content and album are sent as empty text fields next to the photo part.
			StringBody content = new StringBody("",Charset.forName(CHAR_SET));
			StringBody album = new StringBody("",Charset.forName(CHAR_SET));
			multipartEntity.addPart("content", content);
			multipartEntity.addPart("album", album);
			httpPost.setEntity(multipartEntity);

			httpClient = new DefaultHttpClient();
			// Values are milliseconds: 10 s to connect and 20 s waiting on the socket.
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, SO_TIMEOUT);
			httpClient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, CHAR_SET);
			HttpContext localContext = new BasicHttpContext();
			HttpResponse httpResponse = httpClient.execute(httpPost, localContext);
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				JSONObject json = new JSONObject(strResult);
				// Only an HTTP 200 is parsed; the JSON code picks the result, and only the success
				// code goes on to the second request.
				if(json.optInt("code") == 90501){
					nStatusCode = SERVER_UNRECEIVED_DATA;
				}else if(json.optInt("code") == 90504){
					nStatusCode = PHOTO_UPLOAD_FAILED;
				}else if(json.optInt("code") == 90200){
					//得到图片返回URL
					image_url = json.optString("url");
					if(!TextUtils.isEmpty(image_url)){
						// Success needs both steps, the image post and uploadUserPicUrl accepting
						// the URL.
						if(uploadUserPicUrl(image_url)){
							nStatusCode = SERVER_STATUS_UPLOADED;
						}
					}
				}
			}else{
				nStatusCode = SERVER_STATUS_FAILED;
			}
		} catch (Exception e) {
			// Any exception, including a timeout or unparsable JSON, is reported as
			// TRY_CATCH_EXCEPTION.
			e.printStackTrace();
			nStatusCode = TRY_CATCH_EXCEPTION;
		}finally{
			// Runs on every exit, including the early return inside the try, so the connection is
			// released each time.
			if(httpPost != null){
				httpPost.abort();
				httpPost = null;
			}
			if(httpClient != null){
				httpClient.getConnectionManager().shutdown();
			}
		}
		return nStatusCode;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		String strTip = "";
		// Dismissed before the fragment check, so the dialog is closed even when the fragment is
		// gone.
		progressDialog.dismiss();
		progressDialog = null;
		ProfileFragment theFragment = mFragment.get();
		if(theFragment == null || theFragment.getActivity() == null){
			return;
		}
		switch (result) {
		// On success the stored preferences, the contacts row and the side-menu portrait are
		// updated in that order, all with image_url.
		case SERVER_STATUS_UPLOADED:
			strTip = "头像上传成功";
			//更新本地用户头像
			theFragment.updateUserPicUrl(image_url);
			//更新通讯录中用户头像
			theFragment.updateAvatar(image_url);
			//更新主界面侧边栏用户头像
			theFragment.updatePortrait(image_url);
			break;
		case SERVER_UNRECEIVED_DATA:
			strTip = "服务端没有获取到照片数据";
			break;
		case PHOTO_UPLOAD_FAILED:
			strTip = "照片数据提交失败";
			break;
		case SERVER_STATUS_FAILED:
			strTip = "服务端无响应";
			break;
		case TRY_CATCH_EXCEPTION:
			strTip = "图片传输异常，上传失败";
			break;
		case OTHER_INTERNAL_ERROR:
			strTip = "URL编码错误";
			break;
		// An unmatched value leaves strTip empty, and an empty toast is still shown.
		default:
			break;
		}
		Toast.makeText(theFragment.getActivity().getApplicationContext(), strTip, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 更新服务器用户头像路径
	 * @param strUserPicUrl 头像路径
	 * */
	private boolean uploadUserPicUrl(String strUserPicUrl){
		// Sends the uploaded URL to a second endpoint; the URL is UTF-8 percent-encoded because it
		// travels inside a query parameter.
		boolean isUploaded = false;
		StringBuilder sbPostUserPicUrl = new StringBuilder();	
		try {
			sbPostUserPicUrl.append("http://rest.portal.example/");
			sbPostUserPicUrl.append("?mod=user&fun=uploaduserpic");
			sbPostUserPicUrl.append("&versions=");
			sbPostUserPicUrl.append(myApp.getVersion());
			sbPostUserPicUrl.append("&user_id=");
			sbPostUserPicUrl.append(myApp.getUserID());
			sbPostUserPicUrl.append("&rand_code=");
			sbPostUserPicUrl.append(myApp.getRandCode());
			sbPostUserPicUrl.append("&userpic=");
			sbPostUserPicUrl.append(URLEncoder.encode(strUserPicUrl, CHAR_SET));
			sbPostUserPicUrl.append("&stype=");
			sbPostUserPicUrl.append(3);
			
			// A null result counts as failure.
			JSONObject jsonObjResult = JSONHelper.getJSONObject(sbPostUserPicUrl.toString());
			if(jsonObjResult != null){
				// Only this code string returns true; the other listed codes and any exception
				// fall through to false.
				if("50200".equals(jsonObjResult.optString("code"))){
					isUploaded = true;
				}else if("30403".equals(jsonObjResult.optString("code"))){
					//服务端接口问题，未上传成功
				}else if("50501".equals(jsonObjResult.optString("code"))){
					//服务端无法接收参数,
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isUploaded;
	}

}
