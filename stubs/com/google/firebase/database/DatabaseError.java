// Stand-in for Firebase Realtime Database's error (com.google.firebase.database.DatabaseError); never raised.
package com.google.firebase.database;

public class DatabaseError {
}
