package app.interfaces;

/** Listener for contact changes; the dial pad holds an empty one and nothing calls it. */
public interface ContactListener {
}
