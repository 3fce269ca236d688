// Stand-in for React Native's Promise (see README): the JavaScript side implements it.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);
}
