/*
 * Connects to an ActiveMQ broker over JMX using the url, username and password from the Yos
 * properties, and builds a BrokerViewMBean proxy for the broker named localhost. Every getter and
 * action forwards to that proxy. The constructor does all network work and throws if any step
 * fails; the 1, 2 and 3 printed to stderr mark how far connecting got.
 */
package common.mq;

import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.activemq.broker.jmx.BrokerViewMBean;

public class MQJMX {
    BrokerViewMBean brokerViewMBean;
    MBeanServerConnection connection;
    public MQJMX() throws Exception{
        String jmxserviceURL=common.parameter.properties.getYosProperties().getProperty("activemq.jmx.url");
        // The proxy only works if the broker's JMX name uses brokerName=localhost.
        String objectName="org.apache.activemq:brokerName=localhost,type=Broker";

        JMXServiceURL url=new JMXServiceURL(jmxserviceURL);
        String[] credentials = new String[] { common.parameter.properties.getYosProperties().getProperty("activemq.jmx.username"), common.parameter.properties.getYosProperties().getProperty("activemq.jmx.password") };
        Map<String,String[]>props=new HashMap<String,String[]>();
        // jmx.remote.credentials is the standard JMX environment key, holding a String array of
        // username then password.
        props.put("jmx.remote.credentials", credentials);
        System.err.println(1);
        JMXConnector connector= JMXConnectorFactory.connect(url,props);

        System.err.println(2);
        // JMXConnectorFactory.connect already returns a connected connector, so this second
        // connect has no effect.
        connector.connect();
        System.err.println(3);

        connection=connector.getMBeanServerConnection();

        //ActiveMQ Broker MBean 名称
        ObjectName name=new ObjectName(objectName);
        //create a JMX MBean Proxy
        brokerViewMBean=MBeanServerInvocationHandler.newProxyInstance(connection,name,BrokerViewMBean.class,true);

    }

    public BrokerViewMBean getBrokerViewMBean() {
        return brokerViewMBean;
    }

    public long getCurrentConnectionsCount() throws Exception {
        return brokerViewMBean.getCurrentConnectionsCount();
    }

    public long getTotalConsumerCount() throws Exception {
        return brokerViewMBean.getTotalConsumerCount();
    }

    public long getMemoryLimit() {
        return brokerViewMBean.getMemoryLimit();
    }

    /**
     * A percentage of the limit returned by getMemoryLimit.
     */
    public long getMemoryPercentUsage() {
        return brokerViewMBean.getMemoryPercentUsage();
    }

    //获取topic列表
    public ObjectName[] getTopics() throws Exception {
        return brokerViewMBean.getTopics();
    }

    //获取topic订阅者
    public ObjectName[] getTopicSubscribers() throws Exception {
        return brokerViewMBean.getTopicSubscribers();
    }

    //获取持久topic订阅者
    public ObjectName[] getDurableTopicSubscribers() throws Exception {
        return brokerViewMBean.getDurableTopicSubscribers();
    }

    //获取当前断开的持久主题订阅者
    public ObjectName[] getInactiveDurableTopicSubscribers() throws Exception {
        return brokerViewMBean.getInactiveDurableTopicSubscribers();
    }

    //通过clientId和订阅名删除持久订阅者
    public void destroyDurableSubscriber(String clientid,String subscriberName) throws Exception {
        brokerViewMBean.destroyDurableSubscriber(clientid,subscriberName);
    }

    /**
     * 删除一个topic
     *
     * @param topic
     */
    public void removeTopic(String topic) throws Exception {
        brokerViewMBean.removeTopic(topic);
    }
}
