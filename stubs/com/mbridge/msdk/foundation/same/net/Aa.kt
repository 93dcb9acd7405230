// Stand-in for an internal class of the Mintegral SDK that the CloudX adapter looks up by reflection
// (its channel-code hook). It has no such method here, so the adapter logs that the code was not set.
package com.mbridge.msdk.foundation.same.net

class Aa
