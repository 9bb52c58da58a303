package com.belnorio;

/**
 * Application configuration
 */
public final class AppConfig {

    // Application Id
    public static final String APPLICATION_ID = "com.example.toyapp";

    // Build type
    public static final String BUILD_TYPE = "release";

    // Build flavor
    public static final String FLAVOR = "AppStore";

    // Application version code and name
    public static final int VERSION_CODE = 106008;
    /**
     * VERSION_CODE must grow with every release; 106008 is the code paired with name 1.6.0.
     */
    public static final String VERSION_NAME = "1.6.0";

    /**
     * Debug and mock mode controls
     */
    public static final boolean DEBUG = false;
    /**
     * Both flags are compile-time constants, so blocks guarded by them are left out of the build
     * when false.
     */
    public static final boolean MOCK_ENABLED = false;

    //================================================================================
    // Server addresses
    //================================================================================

    // Production environment server address
    public static final String SERVER_URL = "https://app.toyshop.example";

    // Simulation environment server address
    public static final String SIM_SERVER_URL = "https://app.sim.toyshop.example";

    // Testing environment server address
    public static final String TEST_SERVER_URL = "https://app.test.toyshop.example";

    // 服务器环境（online 生产，sim 仿真，test 测试）
    public static final String ENVIRONMENT = "online";
}
