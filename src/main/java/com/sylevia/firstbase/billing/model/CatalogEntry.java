/*
 * Defines the in-app subscription products shown for purchase. Each CatalogEntry pairs a SKU
 * string with a managed flag and a display label, and static blocks build four fixed three-entry
 * price lists when the class loads. The nested offer enum maps each offer variant to one of those
 * lists through its id, which is an index into ALL_CATALOGS. The enum also gives each variant a
 * bottom-text string resource and a statistics tag. Entries compare and hash by SKU alone.
 */
package com.sylevia.firstbase.billing.model;

import android.content.Context;
import android.text.SpannableString;

import com.sylevia.firstbase.R;

import java.util.ArrayList;

public class CatalogEntry {
    /**
     * Every entry built in this class uses UNMANAGED.
     */
    public enum Managed {MANAGED, UNMANAGED}

    public enum GoogleCheckoutOfferType {
        /**
         * CreditCard and ControlOffer1 both carry id 0, so both resolve to CONTROL_CATALOG_OFFER1;
         * CreditCard overrides neither method and so gets the defaults below.
         */
        CreditCard(0),
        ControlOffer1(0) {
            @Override
            public int getBottomText() {
                return R.string.control_bottom_text;
            }

            @Override
            public String getStatModifier() {
                return "Control";
            }
        },
        CustomOffer1(1) {
            @Override
            public int getBottomText() {
                return R.string.custom_bottom_text;
            }

            @Override
            public String getStatModifier() {
                return "Offer1";
            }
        },
        CustomOffer2(2) {
            @Override
            public int getBottomText() {
                return R.string.custom_bottom_text;
            }

            @Override
            public String getStatModifier() {
                return "Offer2";
            }
        },
        CustomOffer3(3) {
            @Override
            public int getBottomText() {
                return R.string.custom_bottom_text;
            }

            @Override
            public String getStatModifier() {
                return "Offer3";
            }
        };

        /**
         * Index into ALL_CATALOGS; values 0 to 3 follow the order the lists are added there, so
         * reordering those adds changes which catalog each constant returns.
         */
        private int id;

        private GoogleCheckoutOfferType(int id) {
            this.id = id;
        }

        public ArrayList<CatalogEntry> getCatalog() {
            // Example: CustomOffer2 has id 2 and gets CUSTOM_CATALOG_OFFER2, the third list added.
            // The shared list itself is returned, so any change a caller makes is seen by every
            // later caller.
            return CatalogEntry.ALL_CATALOGS.get(id);
        }

        public SpannableString getBottomTextString(Context context) {
            // Resolves the resource id from getBottomText through the context and wraps the plain
            // text as a span.
            return new SpannableString(context.getString(getBottomText()));
        }

        /**
         * Default for constants without an override; only the four offer constants supply a real
         * string resource.
         */
        public int getBottomText() {
            return 0;
        }

        /**
         * Default falls back to the constant's name, so CreditCard yields "CreditCard" while the
         * others return their fixed tags.
         */
        public String getStatModifier() {
            return toString();
        }
    }

    public static final ArrayList<CatalogEntry> CONTROL_CATALOG_OFFER1 = new ArrayList<CatalogEntry>();
    public static final ArrayList<CatalogEntry> CUSTOM_CATALOG_OFFER1;
    public static final ArrayList<CatalogEntry> CUSTOM_CATALOG_OFFER2;
    public static final ArrayList<CatalogEntry> CUSTOM_CATALOG_OFFER3;
    public static final ArrayList<ArrayList<CatalogEntry>> ALL_CATALOGS;

    static {
        // Labels are literal text, not computed, so each total must be kept equal to months times
        // the monthly price by hand, e.g. 6 × $5.99 = $35.94 and 3 × $7.49 = $22.47.
        SpannableString sixMonthControlOffer1 = new SpannableString("6 months - $5.99/mo (Total: $35.94)");
        CONTROL_CATALOG_OFFER1.add(new CatalogEntry("googlecheckoutcontroloffer1sixmonth_v1", CatalogEntry.Managed.UNMANAGED, sixMonthControlOffer1));

        SpannableString threeMonthControlOffer1 = new SpannableString("3 months - $7.49/mo (Total: $22.47)");
        CONTROL_CATALOG_OFFER1.add(new CatalogEntry("googlecheckoutcontroloffer1threemonth_v1", CatalogEntry.Managed.UNMANAGED, threeMonthControlOffer1));

        SpannableString oneMonthControlOffer1 = new SpannableString("1 month - $9.99/mo");
        CONTROL_CATALOG_OFFER1.add(new CatalogEntry("googlecheckoutcontroloffer1onemonth_v1", CatalogEntry.Managed.UNMANAGED, oneMonthControlOffer1));
    }

    static {
        CUSTOM_CATALOG_OFFER1 = new ArrayList<CatalogEntry>();
        SpannableString sixMonthCustomOffer1 = new SpannableString("6 months - $5.99/mo (Total: $35.94)");
        CUSTOM_CATALOG_OFFER1.add(new CatalogEntry("googlecheckoutoffer1sixmonth_v1", CatalogEntry.Managed.UNMANAGED, sixMonthCustomOffer1));

        SpannableString threeMonthCustomOffer1 = new SpannableString("3 months - $7.49/mo (Total: $22.47)");
        CUSTOM_CATALOG_OFFER1.add(new CatalogEntry("googlecheckoutoffer1threemonth_v1", CatalogEntry.Managed.UNMANAGED, threeMonthCustomOffer1));

        SpannableString oneMonthCustomOffer1 = new SpannableString("1 month - $9.99");
        CUSTOM_CATALOG_OFFER1.add(new CatalogEntry("googlecheckoutoffer1onemonth_v1", CatalogEntry.Managed.UNMANAGED, oneMonthCustomOffer1));
    }

    static {
        CUSTOM_CATALOG_OFFER2 = new ArrayList<CatalogEntry>();
        SpannableString sixMonthCustomOffer2 = new SpannableString("6 months - $6.99/mo (Total: $41.94)");
        CUSTOM_CATALOG_OFFER2.add(new CatalogEntry("googlecheckoutoffer2sixmonth_v1", CatalogEntry.Managed.UNMANAGED, sixMonthCustomOffer2));

        SpannableString threeMonthCustomOffer2 = new SpannableString("3 months - $9.99/mo (Total: $29.97)");
        CUSTOM_CATALOG_OFFER2.add(new CatalogEntry("googlecheckoutoffer2threemonth_v1", CatalogEntry.Managed.UNMANAGED, threeMonthCustomOffer2));

        SpannableString oneMonthCustomOffer2 = new SpannableString("1 month - $14.99");
        CUSTOM_CATALOG_OFFER2.add(new CatalogEntry("googlecheckoutoffer2onemonth_v1", CatalogEntry.Managed.UNMANAGED, oneMonthCustomOffer2));
    }

    static {
        CUSTOM_CATALOG_OFFER3 = new ArrayList<CatalogEntry>();
        SpannableString sixMonthCustomOffer3 = new SpannableString("6 months - $7.99/mo (Total: $47.94)");
        CUSTOM_CATALOG_OFFER3.add(new CatalogEntry("googlecheckoutoffer3sixmonth_v1", CatalogEntry.Managed.UNMANAGED, sixMonthCustomOffer3));

        SpannableString threeMonthCustomOffer3 = new SpannableString("3 months - $11.99/mo (Total: $35.97)");
        CUSTOM_CATALOG_OFFER3.add(new CatalogEntry("googlecheckoutoffer3threemonth_v1", CatalogEntry.Managed.UNMANAGED, threeMonthCustomOffer3));

        SpannableString oneMonthCustomOffer3 = new SpannableString("1 month - $19.99");
        CUSTOM_CATALOG_OFFER3.add(new CatalogEntry("googlecheckoutoffer3onemonth_v1", CatalogEntry.Managed.UNMANAGED, oneMonthCustomOffer3));
    }

    // Initialized in the static block below; this has to be below all
    // the initialization above.
    static {
        // Double-brace initialization creates an anonymous ArrayList subclass whose instance
        // initializer adds the four lists in id order, control first.
        ALL_CATALOGS = new ArrayList<ArrayList<CatalogEntry>>() {{
            add(CONTROL_CATALOG_OFFER1);
            add(CUSTOM_CATALOG_OFFER1);
            add(CUSTOM_CATALOG_OFFER2);
            add(CUSTOM_CATALOG_OFFER3);
        }};
    }

    public String sku;
    public Managed managed;
    public SpannableString label;

    public CatalogEntry(String sku, Managed managed, SpannableString label) {
        this.sku = sku;
        this.managed = managed;
        this.label = label;
    }

    /**
     * A String argument is compared with this entry's SKU and another entry by its SKU; any other
     * type, null, or an exception such as one from a null sku yields false.
     */
    public boolean equals(Object object) {
        boolean result = false;
        try {
            if (object instanceof String)
                result = sku.equals(object);
            else if (object instanceof CatalogEntry) {
                CatalogEntry that = (CatalogEntry) object;
                result = this.sku.equals(that.sku);
            }
        } catch (Exception e) {
        }
        return result;
    }

    public int hashCode() {
        // Hashes the SKU only, matching equals for entry-to-entry comparison.
        return sku.hashCode();
    }
}
