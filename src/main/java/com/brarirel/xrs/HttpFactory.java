/*
 * Calls the book service's PHP endpoints through one shared AsyncHttpClient. getInstance lazily
 * creates both the singleton and the static client. The client sends a Referer header and keeps
 * cookies in a PersistentCookieStore, so a session cookie set by the server is reused by later
 * requests and survives restarts. Each public method builds RequestParams, appends its endpoint to
 * HTTP_BASE_URL and hands both to send, which issues a GET or POST and answers through an
 * HttpHandler. cookieExpired reads the same cookie store.
 */
package com.brarirel.xrs;

import com.brarirel.pdf.reader.AppConst;
import com.brarirel.pdf.reader.BaseApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.cookie.Cookie;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class HttpFactory {

	public final static String HTTP_BASE_URL = AppConst.server("http://books-api.example/app/kvdb/");
	
	private static HttpFactory fac = null;
	public final static String URL_REGISTER = "Register.php";
	public final static String URL_SERVER_STATUS_QUERY = "ServerTest.php";
	public final static String URL_MODIFY_PWD = "ModifyPwd.php";
	public final static String URL_GET_PASSWORD = "GetPwd.php";
	public final static String URL_QUERY_USER =  "QueryUser.php";
	public final static String URL_LOGIN = "Login.php";
	public final static String URL_BOUND_SOCIAL = "SOCIALBound.php";
	public final static String URL_LOGIN_SOCIAL = "SOCIALLogin.php";
	
	public final static String URL_QUERY_PAY = "QueryPayHistory.php";
	public final static String URL_BUY_BOOK = "BuyBookNew.php";
	public final static String URL_BUY_BOOKSET = "BuyBook.php";
	public final static String URL_QUERY_BOOKS = "QueryBooks.php";
	
	public final static String URL_ADD_POINTS = "AddPoints.php";
	public final static String URL_ADD_POINTS_NEW = "AddPointsNew.php";
	public final static String URL_ADD_POINTS_EX = "AddPointsEx.php";
	public final static String URL_QUERY_POINTS = "QueryPoints.php";
	public final static String URL_ADD_PAY = "AddPayHistory.php";
	public final static String URL_HISTORY_UPDATE = "DataUpdateEx.php";
	public final static String URL_CLOSE_ADS = "CloseAds.php";
	public final static String URL_QUERY_MESSAGE = "QueryMessage.php";
	public final static String URL_QUERY_CART_ITEM = "QueryCartItem.php";
	
    /**
     * Static and shared by every call; it stays null until getInstance runs, so every request
     * method and cookieExpired depend on getInstance having been called.
     */
    private static AsyncHttpClient client;
	
	public static HttpFactory getInstance()
	{
		if (fac == null)
		{
			fac = new HttpFactory();
		}
		
	      // Checked separately from fac; both are created on first use and reused afterwards.
	      if (client == null)
	      {
		    client = new AsyncHttpClient();	
		    client.addHeader("Referer", "referer-host.example");
	        // PersistentCookieStore keeps cookies in SharedPreferences through the application
	        // context, so they outlive this process.
	        PersistentCookieStore defaultStore = new PersistentCookieStore(BaseApplication.getContext());
		    client.setCookieStore(defaultStore);
	      }
	      
		
		return fac;
	}
	
	// Session counts as expired when the XRS_COOKIE is missing or past its expiry date
	public boolean cookieExpired()
	{
		   // Requires getInstance to have run first, because client is dereferenced here; the
		   // store is read back from the client's HttpContext.
		   PersistentCookieStore cookies = (PersistentCookieStore)client.getHttpContext().getAttribute("http.cookie-store");
		   if (cookies != null)
		   {   
			 List<Cookie> cookielist = cookies.getCookies();
			 Cookie c;
			 for(Iterator<Cookie> i = cookielist.iterator(); i.hasNext(); )
			 {
				c = i.next();
				// Matching ignores case and the first match decides; for example, a cookie named
				// xrs_cookie that expires an hour from now gives false.
				if (c.getName().equalsIgnoreCase("XRS_COOKIE"))
				{				  
				   return c.isExpired(new Date(System.currentTimeMillis()));				   
				}			 
			 }
			 return true;
		   }else
		   {   
		     return true;
		   }
	}
	
	/**
	 * send calls onComplete with the decoded body on success and onHttpError with an empty string
	 * on failure.
	 */
	public interface HttpHandler
	{
		public void onComplete(String result);
		public void onHttpError(String msg);
	}
	
	/**
	 * URL-encodes s as UTF-8, so "a b@c" becomes "a+b%40c"; if encoding throws, including for a
	 * null s, the input is returned unchanged.
	 */
	private String encodedString(String s)
	{
		String result = s;
		try
		{		 
		  result = URLEncoder.encode(s, "utf8");
		}catch(Exception e)
		{
			
		};
		
		return result;
	}
	
	private void send(String url, RequestParams params, final HttpHandler handler)
	{
	   // The three-argument form always sends a GET.
	   send(url, params, handler, false);
	}
	
	// post: the request carries a password, which goes in its body, not in its address
	private void send(String url, RequestParams params, final HttpHandler handler, boolean post)
	{
	   AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler(){

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			// Status code and body are dropped; the handler only receives an empty message.
			handler.onHttpError("");				
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			try {
				// A decoding failure, or any exception thrown from inside onComplete, is caught
				// below and reported through onHttpError, so a handler can see onComplete followed
				// by onHttpError.
				String result_string = new String(responseBody, "UTF-8");
				handler.onComplete(result_string);
					
			} catch (Exception e) {
				handler.onHttpError("");					
			}
			
		}};
	   if (post)
		   client.post(url, params, responseHandler);
	   else
		   client.get(url, params, responseHandler);
	}
	
	public void queryCart(final HttpHandler handler)
	{
      // Sends no parameters, so the request carries only the stored cookies and the Referer
      // header.
      send(HTTP_BASE_URL + URL_QUERY_CART_ITEM,null, handler);
	}
	
	public void queryMessage(final HttpHandler handler)
	{
      send(HTTP_BASE_URL + URL_QUERY_MESSAGE,null, handler);
	}
	
	public void closeAds(String login_id, final HttpHandler handler)
	{
		 RequestParams params = new RequestParams();
		 params.put("login_id", encodedString(login_id));
		 
		 send(HTTP_BASE_URL + URL_CLOSE_ADS, params, handler);		 
	}
	
	public void update(String login_id, int points, String booksetIds, int buy_count, final HttpHandler handler)
	{
		 RequestParams params = new RequestParams();
		 params.put("login_id", encodedString(login_id));		 
		 // points and buy_count go out as numbers under the keys points and ads; booksetIds is
		 // passed as given, without encodedString.
		 params.put("points", points);
		 params.put("books", booksetIds);
		 params.put("ads", buy_count);
		 send(HTTP_BASE_URL + URL_HISTORY_UPDATE, params, handler);		 
	}
	
	public void requestServerStatus(final HttpHandler handler)
	{
	   send(HTTP_BASE_URL + URL_SERVER_STATUS_QUERY,null, handler);		
       
	}
	
	public void modifyPwd(String login_id, String old_pwd, String new_pwd, final HttpHandler handler)
	{
		 RequestParams params = new RequestParams();
		 params.put("login_id", encodedString(login_id));
		 params.put("old_pwd", encodedString(old_pwd));
		 params.put("new_pwd", encodedString(new_pwd));
		 		 
		 // One of the three calls that pass post = true; register and login are the others.
		 send(HTTP_BASE_URL + URL_MODIFY_PWD, params, handler, true);		 
		
	}
	
	public void getPwd(String login_id,final HttpHandler handler)
	{
		 RequestParams params = new RequestParams();
		 params.put("login_id", encodedString(login_id));
		 
		send(HTTP_BASE_URL + URL_GET_PASSWORD, params, handler);	
	}
	
	public void queryUser(String open_id,final HttpHandler handler)
	{
		 RequestParams params = new RequestParams();
		 // open_id is sent as given, not through encodedString, unlike the login_id fields
		 // elsewhere.
		 params.put("open_id", open_id);
		 
		send(HTTP_BASE_URL + URL_QUERY_USER, params, handler);	
					 
	}
	
	public void register(String login_id, String pwd, String nickName,String openId, final HttpHandler handler)
	{
		 RequestParams params = new RequestParams();
		 params.put("uid", encodedString(login_id));
		 params.put("p", encodedString(pwd));
		 params.put("nick_name",encodedString(nickName));
		 // openId is likewise sent without encodedString.
		 params.put("open_id", openId);
		 
		 send(HTTP_BASE_URL + URL_REGISTER, params, handler, true);				 
	}
	
	public void login(String login_id, String pwd, final HttpHandler handler)
	{
		 RequestParams params = new RequestParams();
		 params.put("uid", encodedString( login_id ));
		 params.put("p", encodedString( pwd ));
		 
		send(HTTP_BASE_URL + URL_LOGIN, params, handler, true);			 
	}
	
	public void boundSocialAccount(String openId, String loginName,final HttpHandler handler)
	{
		 RequestParams params = new RequestParams();
		 params.put("openid", encodedString( openId ));
		 params.put("loginname", encodedString(loginName));
		 
		send(HTTP_BASE_URL + URL_BOUND_SOCIAL, params, handler);	
	}
	
	public void loginWithSocialAccount(String openId, String nickName, final HttpHandler handler)
	{
		 RequestParams params = new RequestParams();
		 params.put("openid", encodedString( openId ));
		 params.put("nickname", encodedString( nickName ));
		 
		// Unlike login, the social login goes out as a GET, so both values appear in the query
		// string.
		send(HTTP_BASE_URL + URL_LOGIN_SOCIAL, params, handler);	
	}
	
	public void queryPayHistory(String login_id, final HttpHandler handler)
	{
		 RequestParams params = new RequestParams();
		 params.put("login_id",encodedString(login_id) );
		 
		send(HTTP_BASE_URL + URL_QUERY_PAY, params, handler);		 
	}
	
	public void buy(String login_id, String bookId, int spend_points,final HttpHandler handler)
	{
		 RequestParams params = new RequestParams();
		 params.put("login_id", encodedString(login_id) );
		 // book_id is a string here; buyBookSet reuses the same key with an int set id against a
		 // different endpoint.
		 params.put("book_id", bookId );
		 params.put("spend_points", spend_points);
		 
		send(HTTP_BASE_URL + URL_BUY_BOOK, params, handler);		 
	}
	
	public void buyBookSet(String login_id, int bookSetId, int spend_points,final HttpHandler handler)
	{
		 RequestParams params = new RequestParams();
		 params.put("login_id", encodedString(login_id) );
		 params.put("book_id", bookSetId );
		 params.put("spend_points", spend_points);
		 
		send(HTTP_BASE_URL + URL_BUY_BOOKSET, params, handler);		 
	}
	
	public void queryMyBooks(String login_id,final HttpHandler handler)
	{
		 RequestParams params = new RequestParams();
		 params.put("login_id", encodedString(login_id) );		 
		 
		send(HTTP_BASE_URL + URL_QUERY_BOOKS, params, handler);		 
	}
	
	public void addPoints(String login_id, int points,final HttpHandler handler)
	{
		 RequestParams params = new RequestParams();
		 params.put("login_id", encodedString(login_id) );
		 params.put("points", points);
		 
		send(HTTP_BASE_URL + URL_ADD_POINTS, params, handler);		 
	}
	
	public void addPointsNew(String login_id, int points, int money, String order_id, String order_type, final HttpHandler handler)
	{
		 RequestParams params = new RequestParams();
		 params.put("login_id", encodedString(login_id) );
		 params.put("points", points);
		 // money is sent under the key pay.
		 params.put("pay", money);
		 params.put("order_id", order_id);
		 params.put("order_type", order_type);
		 
		 send(HTTP_BASE_URL + URL_ADD_POINTS_NEW, params, handler);			 
	}
	
	/**
	 * Sends the same six fields as addPointsNew; only the endpoint differs.
	 */
	public void addPointsEx(String login_id, int points, int money, String order_id, String order_type, final HttpHandler handler)
	{
		 RequestParams params = new RequestParams();
		 params.put("login_id", encodedString(login_id) );
		 params.put("points", points);
		 params.put("pay", money);
		 params.put("order_id", order_id);
		 params.put("order_type", order_type);
		 
		 send(HTTP_BASE_URL + URL_ADD_POINTS_EX, params, handler);			 
	}
	
	public void queryPoints(String login_id, final HttpHandler handler)
	{
		 RequestParams params = new RequestParams();
		 params.put("login_id", encodedString(login_id) );		 
		 
		 send(HTTP_BASE_URL + URL_QUERY_POINTS, params, handler);		 
	}

}
