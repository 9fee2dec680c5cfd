// Stand-in for the realtime database's DatabaseError: the in-memory stand-in never cancels a listener.
package com.google.firebase.database;

public class DatabaseError {
}
