// Stand-in for the ad SDK's obfuscated class G0_2: a value that a task takes.
package com.adivery.sdk;

public final class G0_2 {
}
