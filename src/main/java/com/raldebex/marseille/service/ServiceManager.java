/*
 * Starts an AQuery ajax fetch of an XML document and delivers the XmlDom result to the context's
 * betXml callback.
 */
package com.raldebex.marseille.service;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.util.XmlDom;

public class ServiceManager {

	public static void betXmlService(Context context) {
		new AQuery(context).ajax("http://bets.example/appli/lien-parier-android.php", XmlDom.class, context, "betXml");
	}

}
