/*
 * Starts the server as a Spring Boot command-line runner. run either performs one maintenance
 * command and exits the JVM, or, in web mode, registers the node with the cluster and starts
 * scheduled jobs on a background thread. Web mode means none of the command names appears in the
 * arguments. It is kept in a static volatile flag that destroy reads at shutdown to post the
 * matching node-removal event. Jobs are loaded from ims_job by startJob. When a job lock exists,
 * only the node holding it runs them, and losing the lock clears the scheduler until the lock is
 * regained.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CmdArgsUtils;
import com.renvevex.ims.fa.core.util.Constants;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.UpgradeHelper;
import com.renvevex.ims.fa.core.util.UpgradePackageDesc;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.cluster.util.JobLockMangerHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.impl.LocalMessageHelperImpl;
import com.renvevex.ims.fa.web.scheduler.JobDto;
import com.renvevex.ims.fa.web.scheduler.ScheduledHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.jasypt.encryption.StringEncryptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.scheduling.support.CronExpression;

/**
 * DisposableBean ties destroy to context shutdown, which is where the node is deregistered from
 * the cluster.
 */
public class BaseServerApplication implements CommandLineRunner, DisposableBean {
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Seconds between lock checks while jobs run, and the idle sleep step of the lock-free loop.
     */
    public static final int WAIT_SECONDS = 10;
    /**
     * Seconds to pause after a failed job start before retrying.
     */
    public static final int ERROR_WAIT_SECONDS = 5;

    public static final String HELP_CMD = "help";
    public static final String CREATE_CONFIG_CMD = "create-config";
    public static final String UPGRADE_CMD = "upgrade";
    public static final String UPGRADE_DB_CMD = "upgrade-db";
    public static final String ENC_PASS_CMD = "enc-pass";
    public static final String SET_MASTER_DB_PASS_CMD = "set-master-db-pass";
    public static final String SET_QUERY_DB_PASS_CMD = "set-query-db-pass";
    /**
     * Concatenates to spring.datasource.master.password. setConfigValue matches it as a line
     * prefix.
     */
    public static final String MASTER_DB_PASSWORD_PREFIX = "spring.datasource.master" + ".password";
    public static final String QUERY_DB_PASSWORD_PREFIX = "spring.datasource.query" + ".password";
    public static final String CONFIG_FILE_NAME = "application.properties";
    public static final String CONFIG_DIR_NAME = "config";

    @Autowired
    protected DbInitHelper dbInitHelper;
    @Autowired
    protected StringEncryptor stringEncryptor;
    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    @Autowired
    protected ScheduledHelper scheduledHelper;
    @Autowired
    protected JobLockMangerHelper jobLockMangerHelper;
    @Autowired
    protected SystemThreadHelper systemThreadHelper;
    @Autowired
    protected EventHelper eventHelper;
    @Autowired
    protected ConfigHelper configHelper;
    @Autowired
    protected ServerMonitorHelper serverMonitorHelper;
    @Autowired
    protected UpgradeHelper upgradeHelper;

    /**
     * Static, so destroy sees the value that run computed. Volatile, because destroy may be called
     * on a different thread than run.
     */
    private static volatile boolean webMode = false;

    public void run(final String... args) throws Exception {
        // Set before the command branches. Each branch exits with webMode false, so if shutdown
        // then runs destroy, destroy skips deregistration.
        webMode = isServlet(args);

        MessageHelper messageHelper = new LocalMessageHelperImpl();

        if (CmdArgsUtils.exists(args, UPGRADE_CMD)) {
            Params params = Params.create();
            params.setString("up_project_type", "ims-server");
            DataRow dataRow = upgradeHelper.getUpPackInfo(params);
            // No package code in the returned row means no upgrade is available. Otherwise
            // info_data holds the package description as JSON.
            if (dataRow.notExistsOrIsEmpty("up_pack_code")) {
                logger.info(messageHelper.get("common.upgrade.no.update"));
            } else {
                UpgradePackageDesc desc = CoreUtils.jsonToObject(dataRow.getString("info_data"),
                        UpgradePackageDesc.class);
                Collection<String> files = upgradeHelper.getUpdateFiles(dataRow, desc);
                if (files.isEmpty()) {
                    System.out.println("\t" + messageHelper.get("common.upgrade.no.update"));
                } else {
                    // Files are downloaded one by one. saveInfo runs only after every download
                    // returns, so an exception from a download leaves run before the info is
                    // saved.
                    for (String fileName : files) {
                        System.out.println("\t" + messageHelper.getAsFormat("common.upgrade.down.file",
                                fileName));
                        upgradeHelper.downLoadFile(dataRow, fileName);
                    }

                    upgradeHelper.saveInfo(dataRow, desc);
                    System.out.println("\t" + messageHelper.get("common.upgrade.success.restart"));
                }
            }
            // Exits with status 0 whatever the upgrade outcome, so the runner never continues into
            // web startup.
            System.exit(0);
        } else if (CmdArgsUtils.exists(args, UPGRADE_DB_CMD)) {
            dbInitHelper.init();
            System.exit(0);
        } else if (CmdArgsUtils.exists(args, ENC_PASS_CMD)) {
            // Encrypts the value given after enc-pass with the injected encryptor and only prints
            // it; nothing is written to disk.
            System.out.println("\n" + messageHelper.get("common.create" + ".password") + ":" + stringEncryptor.encrypt(CmdArgsUtils.getStringValue(args, ENC_PASS_CMD)));
            System.exit(0);
        } else if (CmdArgsUtils.exists(args, SET_MASTER_DB_PASS_CMD)) {
            String filePath = getConfigFileName();
            File configFile = new File(filePath);
            // If no config file exists at either location, nothing is written and no message is
            // printed. The value is stored as ENC(ciphertext), the form that jasypt property
            // decryption recognizes.
            if (configFile.exists()) {
                setConfigValue(configFile, MASTER_DB_PASSWORD_PREFIX, "ENC(" + stringEncryptor.encrypt(CmdArgsUtils.getStringValue(args, SET_MASTER_DB_PASS_CMD)) + ")");

                System.out.println("\n" + filePath + "\n" + messageHelper.get("common.master" + ".password.set"));
            }
            System.exit(0);
        } else if (CmdArgsUtils.exists(args, SET_QUERY_DB_PASS_CMD)) {
            String filePath = getConfigFileName();
            File configFile = new File(filePath);
            if (configFile.exists()) {
                // Same flow as the master password branch, but the query datasource key is
                // replaced.
                setConfigValue(configFile, QUERY_DB_PASSWORD_PREFIX, "ENC(" + stringEncryptor.encrypt(CmdArgsUtils.getStringValue(args, SET_QUERY_DB_PASS_CMD)) + ")");

                System.out.println("\n" + filePath + "\n" + messageHelper.get("common.query" + ".password.set"));
            }
            System.exit(0);
        } else if (CmdArgsUtils.exists(args, HELP_CMD)) {
            System.out.println("\nims-server" + " version : " + "6.5.7");
            System.out.println(messageHelper.get("common.help"));
            System.exit(0);
        } else if (CmdArgsUtils.exists(args, CREATE_CONFIG_CMD)) {
            // Unlike getConfigFileName, this always targets the config subdirectory. An existing
            // file is never overwritten.
            String configFileName =
                    Constants.APP_USER_DIR + File.separator + CONFIG_DIR_NAME + File.separator + CONFIG_FILE_NAME;
            File configFile = new File(configFileName);
            if (configFile.exists()) {
                System.out.println("\n" + messageHelper.get("common.config" + ".exists") + "\n");
            } else {
                // The parent directory is created first so the FileOutputStream can open the file.
                configFile.getParentFile().mkdirs();

                // Copies in chunks of 32 × 1024 = 32768 bytes.
                final int bufferSize = 32 * 1024;
                byte[] buf = new byte[bufferSize];
                try (InputStream in =
                             BaseServerApplication.class.getResourceAsStream("/com/renvevex/ims/server/util/def" +
                                     "-application.properties")) {
                    // If the default template is not on the classpath, no file is created and
                    // nothing is printed before exit.
                    if (in != null) {
                        try (FileOutputStream fileOutputStream = new FileOutputStream(configFile)) {
                            int readLen = 0;
                            // read returns -1 at end of stream, which the > 0 test also stops on.
                            while ((readLen = in.read(buf)) > 0) {
                                fileOutputStream.write(buf, 0, readLen);
                            }
                        }
                        System.out.println("\n" + messageHelper.get("common.create" + ".config") + "\n" + configFileName);
                    }
                }
            }
            System.exit(0);
        }

        // A failed registration is only logged, so startup continues without cluster registration.
        if (webMode && configHelper.isClustered()) {
            Params eventData = new Params();
            eventData.setString("event_type", "node_register");
            eventData.setString("sub_type", "add");
            DataRow dataRow = serverMonitorHelper.getLocalNodeEventData();
            eventData.addAll(dataRow);
            try {
                eventHelper.post(eventData);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }

        if (webMode && configHelper.isAutoStartJob()) {
            // A non-null lock means jobs are coordinated across nodes. Without one, this node runs
            // them unconditionally.
            if (jobLockMangerHelper.getLock() != null) {
                systemThreadHelper.submit(() -> {
                    // an interrupted sleep escapes the task unchanged
                    try {
                        boolean isOk;
                        while (true) {
                            isOk = false;

                            try {
                                // Jobs are started only after lock() returns. The container flag
                                // is set before startJob and reset on any failure.
                                jobLockMangerHelper.getLock().lock();
                                scheduledHelper.setRunContainer(true);
                                startJob();
                                isOk = true;
                            } catch (Exception ex) {
                                // On failure the code stops the container, drops any jobs startJob
                                // already added and releases the lock. It then waits
                                // ERROR_WAIT_SECONDS before locking again. Cleanup errors are
                                // logged separately, so the original error is still logged
                                // afterwards.
                                try {
                                    isOk = false;
                                    scheduledHelper.setRunContainer(false);
                                    scheduledHelper.removeAll();
                                    jobLockMangerHelper.getLock().unLock();
                                } catch (Exception ex1) {
                                    logger.error(ex1.getMessage(), ex1);
                                }
                                logger.error(ex.getMessage(), ex);

                                TimeUnit.SECONDS.sleep(ERROR_WAIT_SECONDS);
                            }

                            // While the lock is held, available() is checked every WAIT_SECONDS
                            // (10 s). An exception there ends this loop, stops the container,
                            // clears the scheduler and sends control back to lock() in the outer
                            // loop.
                            while (isOk) {
                                try {
                                    TimeUnit.SECONDS.sleep(WAIT_SECONDS);

                                    jobLockMangerHelper.getLock().available();
                                } catch (Exception ex) {
                                    isOk = false;
                                    scheduledHelper.setRunContainer(false);
                                    logger.error(ex.getMessage(), ex);

                                    scheduledHelper.removeAll();
                                }
                            }
                        }
                    } catch (Throwable thrown) {
                        // sneakyThrow rethrows the Throwable as it is, which lets checked
                        // exceptions leave a lambda that cannot declare them.
                        throw sneakyThrow(thrown);
                    }
                });
            } else {
                // Without a lock, the container flag is set once, before the task is submitted.
                scheduledHelper.setRunContainer(true);
                systemThreadHelper.submit(() -> {
                    boolean isOk = false;
                    while (true) {
                        try {
                            // A failed startJob is retried every ERROR_WAIT_SECONDS (5 s).
                            startJob();
                            isOk = true;
                        } catch (Exception ex) {
                            isOk = false;
                            logger.error(ex.getMessage(), ex);

                            try {
                                TimeUnit.SECONDS.sleep(ERROR_WAIT_SECONDS);
                            } catch (InterruptedException ex1) {
                                logger.error(ex1.getMessage(), ex1);
                            }
                        }

                        // Once jobs start, nothing here sets isOk back to false. The thread sleeps
                        // in 10-second steps forever, so jobs are loaded only once.
                        while (isOk) {
                            try {
                                TimeUnit.SECONDS.sleep(WAIT_SECONDS);
                            } catch (InterruptedException ex1) {
                                logger.error(ex1.getMessage(), ex1);
                            }
                        }
                    }
                });
            }
        }
    }

    public void destroy() throws Exception {
        // Exceptions from posting the removal propagate to the caller, whereas registration in run
        // only logs them.
        if (webMode && configHelper.isClustered()) {
            Params eventData = Params.create();
            eventData.setString("event_type", "node_register");
            eventData.setString("sub_type", "remove");
            eventData.setString("node_name", serverMonitorHelper.getLocalNode().getNodeName());
            eventHelper.post(eventData);
        }
    }

    protected static boolean isServlet(final String... args) {
        // True only when none of the seven command names is present, so the flag is never true in
        // a branch that exits.
        return !CmdArgsUtils.exists(args, UPGRADE_DB_CMD) && !CmdArgsUtils.exists(args, UPGRADE_CMD) && !CmdArgsUtils.exists(args, ENC_PASS_CMD) && !CmdArgsUtils.exists(args, SET_MASTER_DB_PASS_CMD) && !CmdArgsUtils.exists(args, SET_QUERY_DB_PASS_CMD) && !CmdArgsUtils.exists(args, HELP_CMD) && !CmdArgsUtils.exists(args, CREATE_CONFIG_CMD);
    }

    /**
     * Reads the whole file as UTF-8, replaces matching lines, and writes every line back in UTF-8.
     */
    private void setConfigValue(final File configFile, final String key, final String value) throws FileNotFoundException, IOException {
        List<String> fileLines = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(configFile), StandardCharsets.UTF_8))) {
            String sLine = null;
            while ((sLine = br.readLine()) != null) {
                fileLines.add(sLine);
            }
        }

        // A line matches when its trimmed text starts with key. The replaced line therefore loses
        // its indentation, and a line starting with # is left alone. If no line matches, nothing
        // is appended, and the file is rewritten with the same content, ending each line with the
        // platform separator.
        for (int i = 0; i < fileLines.size(); i++) {
            String sLine = fileLines.get(i).trim();
            if (StringUtils.isNotEmpty(sLine) && sLine.startsWith(key)) {
                fileLines.set(i, key + "=" + value);
            }
        }

        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(configFile),
                StandardCharsets.UTF_8))) {
            fileLines.forEach(s -> pw.println(s));
        }
    }

    private void startJob() {
        // Only rows whose is_valid is "y" are read, through a named parameter.
        String sql = "select * from ims_job where is_valid=:is_valid";
        DataRow pars = new DataRowImpl();
        pars.setString("is_valid", "y");
        DataTable dt = masterDaoHelper.select(sql, pars);
        dt.forEach(row -> {
            // Rows with an empty entrance are skipped silently, as are rows whose cron string
            // Spring's CronExpression rejects. Each accepted row becomes a job with status "r".
            boolean isOk = StringUtils.isNotEmpty(row.getString("job_entrance")) && CronExpression.isValidExpression(row.getString("job_cron"));

            if (isOk) {
                JobDto jobDto = new JobDto();
                jobDto.setCode(row.getString("job_code"));
                jobDto.setStatus("r");
                jobDto.setCron(row.getString("job_cron"));
                jobDto.setImplType(row.getString("job_impl_type"));
                jobDto.setEntrance(row.getString("job_entrance"));
                jobDto.setOption(row.getString("job_option"));
                jobDto.setSystemCode(row.getString("system_code"));
                jobDto.setRemark(row.getString("remark"));

                // The job is added before its log is written. A logging failure is only logged, so
                // it stops neither this job nor later rows. A failure in add ends the forEach and
                // propagates to the calling retry loop.
                scheduledHelper.add(jobDto);

                try {
                    DataRow logData = DataRowImpl.create();
                    DataRow json = DataRowImpl.create();

                    // Each start is logged under admin with the database server's time and records
                    // the status change from "s" to "r".
                    logData.setString("log_type", "m");
                    logData.setString("user_code", "admin");
                    logData.setString("created_by", "admin");
                    logData.setDate("created_date", masterDaoHelper.getServerDateTime());
                    logData.setString("doc_code", row.getString("job_code"));
                    logData.setString("remark", "Action: start");
                    json.setString("job_code", row.getString("job_code"));
                    json.setString("job_status", "r");
                    json.setString("old_job_status", "s");
                    logData.setObject("log_data", json);

                    masterDaoHelper.insertImsLog(logData);
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Prefers APP_USER_DIR/config/application.properties. It falls back to
     * APP_USER_DIR/application.properties without checking that this file exists, so callers test
     * existence themselves.
     */
    private String getConfigFileName() {
        String filePath = Constants.APP_USER_DIR + File.separator + CONFIG_DIR_NAME + File.separator + CONFIG_FILE_NAME;
        File configFile = new File(filePath);
        if (!configFile.exists()) {
            filePath = Constants.APP_USER_DIR + File.separator + CONFIG_FILE_NAME;
        }
        return filePath;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
