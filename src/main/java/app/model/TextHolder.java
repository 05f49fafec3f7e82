package app.model;

/**
 * Conteneur simple pour une valeur textuelle.
 */
public class TextHolder {

    private String text;

    /**
     * Constructeur prenant une valeur textuelle.
     *
     * @param text Texte à stocker
     */
    public TextHolder(String text) {
        this.text = text;
    }

    /**
     * Retourne la valeur textuelle conservée.
     *
     * @return texte contenu en mémoire
     */
    public String getText() {
        return text;
    }
}
