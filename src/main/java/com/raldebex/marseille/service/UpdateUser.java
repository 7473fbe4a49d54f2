package com.raldebex.marseille.service;

import android.content.Context;

import com.raldebex.marseille.R;
import com.raldebex.marseille.utils.Util;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Pseudo of the signed-in account on the forum server.
 */
public class UpdateUser {

	/**
	 * Enregistre le pseudo du compte connecté et retourne la première ligne de la réponse
	 * ("ok", "pseudo already exist", "no account"...). Avec un pseudo null, demande seulement
	 * si le compte a déjà un pseudo ("no account" sinon).
	 */
	public static String addUser(Context context, String pseudo)
	{
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();

			List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
			// The parameter is always present, empty for a null pseudo.
			if(pseudo != null){
				pairs.add(new BasicNameValuePair("pseudo", pseudo));
			}
			else{
				pairs.add(new BasicNameValuePair("pseudo", ""));
			}
			pairs.add(new BasicNameValuePair("club", "om"));
			pairs.add(new BasicNameValuePair("language", Util.getLanguage(context)));

			// Values are percent-encoded as UTF-8, so spaces and accents in the pseudo survive.
			String queryString = URLEncodedUtils.format(pairs, "UTF-8");
			String send = "https://forum-server.example/"
					+ "secure/addUser?" + queryString;

			HttpGet verificationCall = new HttpGet(send);
			// The session cookie ties the request to the signed-in account.
			verificationCall.setHeader("Cookie", Util.getCookie(context));
			HttpResponse httpResponse = httpClient.execute(verificationCall);

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					httpResponse.getEntity().getContent()));

			// Null when the body is empty; any exception returns the error_save text instead, so
			// callers compare strings.
			return reader.readLine();
		} catch (Exception e) {
			e.printStackTrace();
			return context.getResources().getString(R.string.error_save);
		}
	}
}
