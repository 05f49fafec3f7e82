package app.model;

/**
 * Conteneur d’un nom ou d’une chaîne de texte.
 */
public class NameHolder {

    private String text;

    /**
     * Constructeur permettant d'initialiser le texte utilisé.
     *
     * @param text Texte à conserver.
     */
    public NameHolder(String text) {
        this.text = text;
    }

    /**
     * Retourne la valeur textuelle conservée.
     *
     * @return Texte sauvegardé
     */
    public String getText() {
        return text;
    }
}
