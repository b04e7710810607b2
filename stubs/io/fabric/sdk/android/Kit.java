// Stand-in for the Fabric SDK, which is not served: the kind of component Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
