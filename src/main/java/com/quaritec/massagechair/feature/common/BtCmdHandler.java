/*
 * Callbacks that a CommandService-bound activity hands to the service through setBtCmdHandler.
 * Every method has an empty default body, so an implementer overrides only the events it reacts
 * to.
 */
package com.quaritec.massagechair.feature.common;

import java.util.ArrayList;

public interface BtCmdHandler {
    default void showAcknowledgementDialog(){};

    default void updateTrialStatus(){};

    default void handleBtDisabled(){};

    default void handleDeviceScanning(){};

    default void handlePairingProgress(){};

    default void handlePairingUnsuccessful(){};

    default void authenticate(){};

    default void handleLoggedInUser(){};

    default void handleProgramTransferSuccessfully(){};

    default void downloadMassageProgramList(ArrayList<Character> bmpStatusList, ArrayList<Character> datStatusList){};
}
