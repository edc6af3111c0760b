// Stand-in for the Firebase entry point (not served by any registry): an empty receiver for the
// analytics and remote config extension properties.
package com.google.firebase

object Firebase
