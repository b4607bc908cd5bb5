package solvorix;

/**
 * An empty class; unqualified SimpleDateFormat in this package refers to it.
 */
class SimpleDateFormat {
}
