// Asks the id service at the given host for count ids, then for one.
// Run: java -cp "target/classes:$(cat cp.txt)" example/Example.java http://localhost:8080 5
import com.ixtavan.snowflake.client.SClient;
import com.ixtavan.snowflake.client.SClientImpl;

public class Example {
    public static void main(String[] args) {
        SClient client = new SClientImpl(args[0]);
        System.out.println("get(" + args[1] + "): " + client.get(Integer.parseInt(args[1])));
        System.out.println("getOne(): " + client.getOne());
    }
}
