/**
 * Type of ByteText.sharedState, which is only ever cleared.
 */
final class SharedState {
}
