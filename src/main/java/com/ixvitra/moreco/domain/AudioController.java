/*
 * Turns audio playback actions into command strings and sends each through a NetworkService
 * obtained for the "media/audio" type. Each public action is a single sendCommand call whose
 * failures propagate to the caller as the declared exceptions. The class keeps no state besides
 * the service reference, which destroy releases.
 */
package com.ixvitra.moreco.domain;

import com.ixvitra.moreco.network.InvalidPasswordException;
import com.ixvitra.moreco.network.InvalidRequestException;
import com.ixvitra.moreco.network.NetworkService;
import com.ixvitra.moreco.network.NetworkServiceException;
import com.ixvitra.moreco.network.UnknownTypeException;

public class AudioController {
	
	public static final String MORECO_TYPE = "media/audio";
	/**
	 * Obtained when the controller is constructed, keyed by the same type string AudioCanvas
	 * reports from getMorecoType.
	 */
	private NetworkService serviceLayer = NetworkService.getInstance(MORECO_TYPE); 
	
	public void destroy() {
		// Guards against a null service reference.
		if (serviceLayer != null) {
			serviceLayer.destroy();
		}
	}
    
    public void volumeAdjustment(byte volume) throws NetworkServiceException, InvalidPasswordException, InvalidRequestException, UnknownTypeException {
        // The byte is appended in decimal, so a volume of 42 sends "volumeAdjustment=42".
        serviceLayer.sendCommand("volumeAdjustment=" + volume);
    }

    public void volumeDown() throws NetworkServiceException, InvalidPasswordException, InvalidRequestException, UnknownTypeException {
        serviceLayer.sendCommand("volumeDown");
    }
    
    public void volumeUp() throws NetworkServiceException, InvalidPasswordException, InvalidRequestException, UnknownTypeException {
        serviceLayer.sendCommand("volumeUp");
    }
    
    public void mute() throws NetworkServiceException, InvalidPasswordException, InvalidRequestException, UnknownTypeException {
        serviceLayer.sendCommand("mute");
    }
    
    public void play() throws NetworkServiceException, InvalidPasswordException, InvalidRequestException, UnknownTypeException {
        serviceLayer.sendCommand("play");
    }
    
    public void pause() throws NetworkServiceException, InvalidPasswordException, InvalidRequestException, UnknownTypeException {
        serviceLayer.sendCommand("pause");
    }
    
    public void stop() throws NetworkServiceException, InvalidPasswordException, InvalidRequestException, UnknownTypeException {
        serviceLayer.sendCommand("stop");
    }
    
    public void next() throws NetworkServiceException, InvalidPasswordException, InvalidRequestException, UnknownTypeException {
        serviceLayer.sendCommand("next");
    }
    
    public void prev() throws NetworkServiceException, InvalidPasswordException, InvalidRequestException, UnknownTypeException {
        serviceLayer.sendCommand("prev");
    }
    
}
