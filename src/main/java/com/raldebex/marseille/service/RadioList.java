/*
 * Builds the static listRadio of nine stations, each with a display name, stream URL and logo
 * drawable loaded from resources. Five speech stations come first, then four music stations, and
 * that order is the list order. Each init call replaces the list with a fresh one, so calling it
 * twice does not duplicate entries.
 */
package com.raldebex.marseille.service;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.raldebex.marseille.R;
import com.raldebex.marseille.models.Radio;

import java.util.ArrayList;
import java.util.List;

public class RadioList {
	public static Context context;
	public static List<Radio> listRadio;
	
	/**
	 * Must run before listRadio is read, since the field is null until then. Every logo is loaded
	 * through the given context's resources on each call.
	 */
	public static void init(Context context){
		listRadio = new ArrayList<Radio>();
		
		Drawable drawable = context.getResources().getDrawable(R.drawable.logo_france_bleu_idf);
		// The stream URL is stored exactly as written, query string included.
		Radio radio = new Radio("France Bleu IDF", "http://mp3.live.tv-radio.com/fbidf/all/fbidfhautdebit.mp3?var=0.49657781468704343&tvr_genre=live&tvr_name=ile-de-france&tvr_section1=francebleu.com&tvr_section2=&tvr_section3=", drawable);
		listRadio.add(radio);
		drawable = context.getResources().getDrawable(R.drawable.logo_rmc);
		radio = new Radio("RMC", "http://vipicecast.yacast.net/rmc", drawable);
		listRadio.add(radio);
		drawable = context.getResources().getDrawable(R.drawable.logo_rtl_lequipe);
		radio = new Radio("RTL L'EQUIPE", "http://streaming.radio.rtl.fr/lequipe-1-44-128", drawable);
		listRadio.add(radio);
		drawable = context.getResources().getDrawable(R.drawable.logo_europe_1);
		radio = new Radio("Europe 1", "http://vipicecast.yacast.net/europe1", drawable);
		listRadio.add(radio);
		drawable = context.getResources().getDrawable(R.drawable.logo_rtl);
		radio = new Radio("RTL", "http://streaming.radio.rtl.fr/rtl-1-44-96", drawable);
		listRadio.add(radio);
		
		//Musical
		drawable = context.getResources().getDrawable(R.drawable.logo_funradio);
		// The music stations sit at indexes 5 to 8 of the list.
		radio = new Radio("Fun Radio", "http://vipicecast.yacast.net:80/funradio", drawable);
		listRadio.add(radio);
		drawable = context.getResources().getDrawable(R.drawable.logo_vigin_white);
		radio = new Radio("Virgin Radio", "http://vipicecast.yacast.net:80/virginradio", drawable);
		listRadio.add(radio);
		drawable = context.getResources().getDrawable(R.drawable.logo_nrj);
		radio = new Radio("NRJ", "http://mp3.live.tv-radio.com/nrj/all/nrj_113225.mp3", drawable);
		listRadio.add(radio);
		drawable = context.getResources().getDrawable(R.drawable.logo_skyrock);
		radio = new Radio("Skyrock", "http://vipicecast.yacast.net:80/skyrock", drawable);
		listRadio.add(radio);
	}
}
