package pdf;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class PreferencesResourceBundle {

	private ResourceBundle labels;

	public PreferencesResourceBundle(Locale locale) {
		this.labels = ResourceBundle.getBundle("resources/ConvertisseurClient", locale);
	}

	/**
	 * Never throws for a lookup. A missing key returns the key itself, e.g. "tools.addfiles". A
	 * null key or a non-string value returns the text "null".
	 */
	public String getLocaliseString(String key) {
		if (labels == null)
			return key;
		String label = null;
		try {
			label = this.labels.getString(key);
		}
		catch (NullPointerException npe) {
			label = "null";
		}
		catch (MissingResourceException mre) {
			label = key; // Si le label n'a pas ete trouvee, alors je met la cle
			// comme sa valeur.
		}
		catch (ClassCastException cce) {
			label = "null";
		}
		return label;
	}

}
