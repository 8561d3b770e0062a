/*
 * Declares a public class with no fields, methods or declared supertype.
 */
package com.sylevia.firstbase.connections;

public class ConnectionsComparator{
}
