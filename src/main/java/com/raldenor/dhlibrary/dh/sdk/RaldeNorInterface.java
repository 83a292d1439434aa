/*
 * Callbacks the game activity implements. RaldeNorSDK's login button and message 101 call txLogin,
 * its permission pass calls txOnGetAllPermission, and the page's JsBridge forwards each of its own
 * calls to the method of the same name.
 */
package com.raldenor.dhlibrary.dh.sdk;

/**
 * What the SDK and the game page call on the game activity.
 */
public interface RaldeNorInterface {

    void txOnGetAllPermission();

    void txLogin();

    void logout();

    void txStartPay(String payJson);

    void txOnEnterGame(String enterGameArgsJson);

    void txOnCreateNewRole(String roleJson);

    void txOnRoleLevelUp(String roleJson);

    void txOnRoleEnterServer(String roleJson);

    void txDoSomethingWithArgs(int actionId, String args);

    void txDoSomethingWithOutArgs(int actionId);

    String txGetChannelIdStr();
}
