package app.model;

/**
 * Modèle simple contenant un titre, un sous-titre, un code et une URL.
 */
public class ContactEntry {

    /**
     * Per ContactSource, contact rows use title for the id, subtitle for the name and url for the
     * last-updated time.
     */
    private String title;
    private String subtitle;
    private String code;
    private String url;

    /**
     * Constructeur utilisé pour initialiser les informations.
     *
     * @param title Titre
     * @param subtitle Sous-titre
     * @param code Code
     * @param url URL
     * @param extra Information supplémentaire (non conservée)
     */
    public ContactEntry(String title, String subtitle, String code, String url, String extra) {
        // The code is stored, but no getter exposes it; extra is ignored entirely.
        this.title = title;
        this.subtitle = subtitle;
        this.code = code;
        this.url = url;
    }

    /**
     * Retourne le titre.
     *
     * @return le titre
     */
    public String getTitle() {
        return title;
    }

    /**
     * Retourne l’URL.
     *
     * @return l’URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * Retourne le sous-titre.
     *
     * @return le sous-titre
     */
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Modifie le sous-titre.
     *
     * @param subtitle Nouveau sous-titre
     */
    public void setSubtitle(String subtitle) {
        // subtitle is the only field that can change after construction.
        this.subtitle = subtitle;
    }
}
