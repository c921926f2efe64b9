// Stand-in for the networking library's Priority, which no registry serves: how urgent a request
// is. okhttp has no priorities, so every request is sent as it comes.
package com.androidnetworking.common;

public enum Priority {
    MEDIUM,
    HIGH
}
