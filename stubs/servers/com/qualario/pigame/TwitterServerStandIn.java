// Stand-in for Twitter's server (it can't be had here), on 127.0.0.1 with the JDK's HTTP server:
// OAuth request token, the sign-in page (it signs the player in and redirects to the callback
// with a verifier), access token, verify credentials and status update. It keeps the tokens
// and the statuses. start() points the real twitter4j at it through twitter4j's own
// configuration (twitter4j.* system properties), before twitter4j first reads them.
package com.qualario.pigame;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every request goes through handle, which merges query, form body and Authorization header
 * parameters (later sources win a clash) and dispatches by path. One counter numbers request
 * tokens, verifiers and access tokens. Only a held access token reaches the REST paths, so after
 * revokeAccessTokens they answer 401.
 */
public final class TwitterServerStandIn implements HttpHandler
{
	private static TwitterServerStandIn sInstance;

	public final List<String> mStatuses = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> mCallbacks = new HashMap<String, String>();   // request token -> callback
	private final Map<String, String> mVerifiers = new HashMap<String, String>();   // request token -> verifier
	private final Map<String, String> mAccessTokens = new HashMap<String, String>(); // token -> secret
	private int mNext = 1;

	public static synchronized TwitterServerStandIn start() throws IOException
	{
		if (sInstance == null)
		{
			sInstance = new TwitterServerStandIn();
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", sInstance);
			server.start();
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			System.setProperty("twitter4j.restBaseURL", base + "1.1/");
			System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
			System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
			System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
			System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
		}
		return sInstance;
	}

	public synchronized void revokeAccessTokens()
	{
		mAccessTokens.clear();
	}

	public synchronized void handle(HttpExchange exchange) throws IOException
	{
		// OAuth parameters come in the Authorization header, the query or the form
		Map<String, String> oauth = new HashMap<String, String>();
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		Matcher matcher = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header == null ? "" : header);
		while (matcher.find())
		{
			oauth.put(matcher.group(1), URLDecoder.decode(matcher.group(2), "UTF-8"));
		}
		Map<String, String> params = Form(exchange.getRequestURI().getRawQuery());
		InputStream body = exchange.getRequestBody();
		params.putAll(Form(new String(body.readAllBytes(), StandardCharsets.UTF_8)));
		params.putAll(oauth);
		String path = exchange.getRequestURI().getPath();
		String token = params.get("oauth_token");

		if (path.equals("/oauth/request_token"))
		{
			String requestToken = "request-" + mNext++;
			mCallbacks.put(requestToken, params.get("oauth_callback"));
			Answer(exchange, 200, "oauth_token=" + requestToken + "&oauth_token_secret=secret-" + requestToken + "&oauth_callback_confirmed=true");
		}
		else if (path.equals("/oauth/authenticate") && mCallbacks.containsKey(params.get("oauth_token")))
		{
			// the player signs in and allows the game
			String requestToken = params.get("oauth_token");
			String verifier = "verifier-" + mNext++;
			mVerifiers.put(requestToken, verifier);
			exchange.getResponseHeaders().add("Location", mCallbacks.get(requestToken) + "?oauth_token=" + requestToken + "&oauth_verifier=" + verifier);
			Answer(exchange, 302, "");
		}
		else if (path.equals("/oauth/access_token") && token != null && token.equals(Key(mVerifiers, params.get("oauth_verifier"))))
		{
			mVerifiers.remove(token);
			String accessToken = "access-" + mNext++;
			mAccessTokens.put(accessToken, "secret-" + accessToken);
			Answer(exchange, 200, "oauth_token=" + accessToken + "&oauth_token_secret=secret-" + accessToken + "&user_id=1&screen_name=player");
		}
		else if (!mAccessTokens.containsKey(token))
		{
			Answer(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
		}
		else if (path.equals("/1.1/account/verify_credentials.json"))
		{
			Answer(exchange, 200, User());
		}
		else if (path.equals("/1.1/statuses/update.json") && params.containsKey("status"))
		{
			// Twitter refuses a status that repeats a recent one, but here every status is stored.
			mStatuses.add(params.get("status"));
			Answer(exchange, 200, "{\"id\":" + mStatuses.size() + ",\"text\":\"" + params.get("status").replace("\"", "\\\"")
					+ "\",\"created_at\":\"Thu Dec 17 12:00:00 +0000 2026\",\"user\":" + User() + "}");
		}
		else
		{
			Answer(exchange, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
		}
	}

	private static String User()
	{
		return "{\"id\":1,\"screen_name\":\"player\",\"name\":\"Player\",\"created_at\":\"Thu Dec 17 12:00:00 +0000 2026\"}";
	}

	private static String Key(Map<String, String> map, String value)
	{
		for (Map.Entry<String, String> entry : map.entrySet())
		{
			if (entry.getValue().equals(value))
			{
				return entry.getKey();
			}
		}
		return null;
	}

	private static Map<String, String> Form(String form) throws IOException
	{
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : (form == null ? "" : form).split("&"))
		{
			int equals = pair.indexOf('=');
			if (equals > 0)
			{
				params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static void Answer(HttpExchange exchange, int code, String text) throws IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
