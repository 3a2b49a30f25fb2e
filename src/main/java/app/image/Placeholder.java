/*
 * Declares an empty final class with no fields or methods.
 */
package app.image;

public final class Placeholder
{
}
