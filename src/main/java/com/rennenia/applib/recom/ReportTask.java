/*
 * Sends one summary of a recommendation run to a remote report endpoint on a background thread.
 * The constructor stores the counts, relevance figures, duration and ranked apps. send starts the
 * AsyncTask, and doInBackground hands off to sendReport. sendReport nests the figures under a
 * "report" key, adds one entry per ranked app, posts the JSON text as a form field named report,
 * and reads the reply stream to its end. JSON and I/O errors are printed and swallowed, and the
 * task always returns null.
 */
package com.rennenia.applib.recom;

import locationRequest.HttpHelper;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportTask extends AsyncTask {

    /**
     * Passed as the key argument of HttpHelper.post on every report.
     */
    private static String reportAppKey = "APPLIB/APPS 4 YOU";

    private  final String reportUrl = "https://reports.example/mobile/recom_report.php";
    private int method;
    private int matching;
    private int notInstalled;
    private float maxRelev;
    private float avgRelev;
    private float minRelev;
    private long duration;
    private LinkedList appRanks;

    public ReportTask(int method, int matching, int notInstalled, long duration, float maxRelev, float avgRelev, float minRelev, LinkedList appsRanks) {
        // This empty list is replaced at once by the argument, which may be null; sendReport
        // checks for null before using it.
        this.appRanks = new LinkedList();
        this.method = method;
        this.matching = matching;
        this.notInstalled = notInstalled;
        this.duration = duration;
        this.maxRelev = maxRelev;
        this.avgRelev = avgRelev;
        this.minRelev = minRelev;
        this.appRanks = appsRanks;
    }

    protected Void sendReport(Void... arg0) {
        try {
            JSONObject jsonMain = new JSONObject();
            JSONObject jsonReport = new JSONObject();
            JSONArray jsonRanks = new JSONArray();
            jsonReport.put("Method", this.method);
            jsonReport.put("Matching", this.matching);
            jsonReport.put("NotInstalled", this.notInstalled);
            jsonReport.put("MinRelev", this.minRelev);
            jsonReport.put("AvgRelev", this.avgRelev);
            jsonReport.put("MaxRelev", this.maxRelev);
            jsonReport.put("Duration", this.duration);
            // When there are no ranks, the AppsRanks key is left out entirely rather than sent as
            // an empty array.
            if (this.appRanks != null && this.appRanks.size() > 0) {
                Iterator iterator = this.appRanks.iterator();
                while (iterator.hasNext()) {
                    RecomApp item = (RecomApp)iterator.next();
                    JSONObject jsonRank = new JSONObject();
                    jsonRank.put("AppId", item.appId);
                    jsonRank.put("Rank", item.rank);
                    // MatchCnt is the number of entries in the app's concepts map.
                    jsonRank.put("MatchCnt", item.concepts.size());
                    jsonRanks.put(jsonRank);
                }
                jsonReport.put("AppsRanks", jsonRanks);
            }
            jsonMain.put("report", jsonReport);
            HashMap<String, String> collectedContent = new HashMap<>();
            collectedContent.put("report", jsonMain.toString());
            InputStream instream = HttpHelper.post(reportUrl, reportAppKey, collectedContent);
            if (instream != null) {
                // The finally block closes the stream even when reading throws.
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "iso-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        sb.append(line + "\n");
                    }
                } finally {
                    instream.close();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        }
        return null;
    }

    /**
     * An AsyncTask instance can run only once, so a second send on the same object throws; each
     * report needs a new ReportTask.
     */
    public void send() {
        execute(new Void[0]);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // send passes a Void array, and varargs hands that same array through, so the cast to
        // Void[] holds.
        return sendReport((Void[]) params);
    }
}
