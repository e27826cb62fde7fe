package app.playservices;

/**
 * Adds nothing to ServiceException; the type alone marks the case.
 */
public class UnavailableException extends ServiceException {

}
