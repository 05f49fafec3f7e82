package app.model;

/** One postal address of a contact; label is the shown type text, type the provider's TYPE code. */
public class AddressEntry {

    private String street;
    private String city;
    private String region;
    private String postcode;
    private String country;
    private String label;
    /**
     * type is the provider's TYPE code and label the text shown; setting one does not update the
     * other.
     */
    private int type;
    /**
     * Only contactId is final; the address parts, label and type can change after construction.
     */
    private final String contactId;

    /**
     * street, city, region, postcode, country and label are all Strings, so a swapped argument
     * still compiles.
     */
    public AddressEntry(String street, String city, String region, String postcode, String country, String label, int type, String contactId) {
        this.street = street;
        this.city = city;
        this.region = region;
        this.postcode = postcode;
        this.country = country;
        this.label = label;
        this.type = type;
        this.contactId = contactId;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContactId() {
        return contactId;
    }
}
