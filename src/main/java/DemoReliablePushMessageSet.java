/**
 * Has only an empty main, so running it does nothing.
 */
public class DemoReliablePushMessageSet {

    public static void main(String[] args) {
	}
}
