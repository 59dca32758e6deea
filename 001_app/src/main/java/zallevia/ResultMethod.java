/*
 * Base class for typed results; parseResponse sets id to the request id.
 */
package zallevia;

import com.zennotor.igneous.jdt.response.MethodType;

public class ResultMethod extends ResponseMethod
{
    public int id;

    public static int ID = 0;

    public ResultMethod()
    {
        super(MethodType.RESULT);
    }
}
