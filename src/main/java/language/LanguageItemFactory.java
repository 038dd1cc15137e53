/*
 * Builds CityItem entries for language choices from strings of the form code#label, pairing each
 * code with its flag drawable.
 */
package language;

import app.location.ImageRef;

import adapter.CityItem;

import com.taltaro.cityss.R;

class LanguageItemFactory {

    /**
     * Only the codes fr, it, de, en and es produce an item; any other code gives null.
     */
    private CityItem createItem(String key, String name) {
        ImageRef flag;

        switch (key) {
            case "fr":
                flag = new ImageRef(R.drawable.flag_france);
                break;
            case "it":
                flag = new ImageRef(R.drawable.flag_italy);
                break;
            case "de":
                flag = new ImageRef(R.drawable.flag_germany);
                break;
            case "en":
                flag = new ImageRef(R.drawable.flag_uk);
                break;
            case "es":
                flag = new ImageRef(R.drawable.flag_spain);
                break;

            default:
                flag = null;
        }

        if (flag == null) {
            return null;
        }

        return new CityItem(flag, key, name);
    }

    CityItem[] parseItems(String[] encodedItems) {
        // Null or empty input returns null rather than an empty array.
        if (encodedItems == null || encodedItems.length < 1) {
            return null;
        }

        CityItem[] cityItems = new CityItem[encodedItems.length];

        for (int i = 0; i < encodedItems.length; i++) {
            // Each entry needs a "#". For example, "en#English" splits into {"en", "English"},
            // while an entry without "#" has no args[1] and throws ArrayIndexOutOfBoundsException.
            String[] args = encodedItems[i].split("#");
            cityItems[i] = createItem(args[0], args[1]);
        }

        return cityItems;
    }

}
