package cn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/***
 * Translates English texts. The English text is the key; its translation comes from
 * translations/<iso>.tsv in the resources, one "English<TAB>translation" a line. A text with no
 * translation, and every text in English, stays as given.
 */
public class Translator {

	private static final HashMap<String, Translator> instances = new HashMap<String, Translator>();

	private final HashMap<String, String> texts = new HashMap<String, String>();

	private Translator(String iso) {
		InputStream in = Translator.class.getResourceAsStream("/translations/" + iso + ".tsv");
		if (in == null) return;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] pair = line.split("\t");
				if (pair.length == 2) texts.put(pair[0], pair[1]);
			}
		} catch (IOException e) {
			Log.log("cn.Translator FAILED to read the texts of " + iso);
			Log.logException(e);
		}
	}

	public static Translator getInstance(String iso) {
		return instances.computeIfAbsent(iso, Translator::new);
	}

	public String getText(String text) {
		return texts.getOrDefault(text, text);
	}

	/***
	 * The translated text with {1}, {2}, ... replaced by the first, second, ... value.
	 */
	public String getText(String text, String[] values) {
		String translated = getText(text);
		for (int i = 0; i < values.length; i++) {
			translated = translated.replace("{" + (i + 1) + "}", values[i]);
		}
		return translated;
	}
}
