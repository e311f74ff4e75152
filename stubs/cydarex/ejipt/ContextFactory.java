// STAND-IN for the naming factory of the maker's EJB server, which cannot be had. It
// serves what the project's code looks up there: a plain stand-in for the user
// transaction, and JMS connection factories handed on to an embedded ActiveMQ broker.
package cydarex.ejipt;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

import org.apache.activemq.ActiveMQConnectionFactory;

public class ContextFactory implements InitialContextFactory
{
  /** The in-memory broker of this JVM. */
  static final String BROKER = "vm://jrun?broker.persistent=false&broker.useJmx=false";

  static final Object USER_TRANSACTION = new Object() {
    public String toString() { return "UserTransaction stand-in"; }
  };

  private static ActiveMQConnectionFactory factory;
  private static javax.jms.Connection keepAlive;

  /**
   * The factory of the broker; one connection stays open, since the broker
   * of a vm: URL stops when its last connection closes.
   */
  static synchronized ActiveMQConnectionFactory factory() throws javax.jms.JMSException
  {
    if (factory == null) {
      factory = new ActiveMQConnectionFactory(BROKER);
      keepAlive = factory.createConnection();
    }
    return factory;
  }

  public Context getInitialContext(Hashtable environment)
  {
    return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Context.class },
      new InvocationHandler() {
        public Object invoke(Object proxy, Method m, Object[] args) throws Exception {
          String name = m.getName();
          if (name.equals("close")) return null;
          if (!name.equals("lookup")) throw new OperationNotSupportedException(name);
          String what = String.valueOf(args[0]);
          if (what.equals("javax.transaction.UserTransaction")) return USER_TRANSACTION;
          if (what.equals("javax.jms.QueueConnectionFactory") || what.equals("javax.jms.TopicConnectionFactory"))
            return factory();
          throw new NameNotFoundException(what);
        }
      });
  }
}
