/*
 * Declares an empty package-private class with no members.
 */
package com.galberio.nsio;

final class Sentinel {


}
