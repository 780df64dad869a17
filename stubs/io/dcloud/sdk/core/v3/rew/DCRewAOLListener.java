// Stand-in for the ad SDK's reward ad listener, which no registry here serves: the same seven
// events that the loader hands on to its interaction listener.
package io.dcloud.sdk.core.v3.rew;

import io.dcloud.sdk.core.interfaces.AOLLoader;

public interface DCRewAOLListener extends AOLLoader.RewVAOLInteractionListener {
}
