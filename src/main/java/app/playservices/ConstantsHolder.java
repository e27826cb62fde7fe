/*
 * Declares a package-private final class with no members.
 */
package app.playservices;

final class ConstantsHolder {
}
