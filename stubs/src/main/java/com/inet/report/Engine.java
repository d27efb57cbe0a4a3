// Stand-in for the host's report engine: only the members the help plugin calls. It renders nothing itself;
// ReportPluginServlet walks what was set on it.
package com.inet.report;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A report to run: report file, locale, title, prompts, data rows and user data.
 */
public class Engine
{
    /** First line of a report template this stand-in accepts. */
    static final String TEMPLATE_HEADER = "stand-in-report 1";

    private final String format;

    private URL reportFile;

    private Locale clientLocale;

    private final Area[] areas = new Area[5];

    private final SummaryInfo summaryInfo = new SummaryInfo();

    private final Map<String, String> prompts = new LinkedHashMap<>();

    private List<String> columns = new ArrayList<>();

    private List<Object[]> rows = new ArrayList<>();

    private Hashtable userData;

    /**
     * Creates an engine with five empty areas (report header, page header, detail, page footer, report footer).
     * @param format the export format, "pdf" or "html"
     * @throws ReportException for another format
     */
    public Engine( String format ) throws ReportException
    {
        if( !"pdf".equals( format ) && !"html".equals( format ) )
        {
            throw new ReportException( "Unsupported export format: " + format );
        }
        this.format = format;
        for( int i = 0; i < areas.length; i++ )
        {
            areas[i] = new Area();
        }
    }

    public String getFormat()
    {
        return format;
    }

    /**
     * Sets the report template and loads its elements: after the header line, lines
     * <code>area A section S field FUNCTION COLUMN</code>. A null URL leaves the report empty.
     * @param reportFile the template
     * @throws ReportException if the template cannot be read or is not a report
     */
    public void setReportFile( URL reportFile ) throws ReportException
    {
        this.reportFile = reportFile;
        if( reportFile == null )
        {
            return;
        }
        try( BufferedReader reader = new BufferedReader( new InputStreamReader( reportFile.openStream(), StandardCharsets.UTF_8 ) ) )
        {
            List<String> lines = reader.lines().map( String::trim ).filter( l -> !l.isEmpty() && !l.startsWith( "#" ) ).toList();
            if( lines.isEmpty() || !TEMPLATE_HEADER.equals( lines.get( 0 ) ) )
            {
                throw new ReportException( "Not a report file: " + reportFile );
            }
            for( String line : lines.subList( 1, lines.size() ) )
            {
                String[] p = line.split( "\\s+" );
                if( p.length != 6 || !"area".equals( p[0] ) || !"section".equals( p[2] ) || !"field".equals( p[4] ) )
                {
                    throw new ReportException( "Bad report line: " + line );
                }
                String[] call = p[5].split( "[({})]+" ); // helpContent({key}) -> helpContent, key
                getArea( Integer.parseInt( p[1] ) ).getSection( Integer.parseInt( p[3] ) ).getElements().add( new FieldElement( call[0], call[1] ) );
            }
        }
        catch( IOException | RuntimeException e )
        {
            throw new ReportException( "Cannot read report file: " + reportFile, e );
        }
    }

    public URL getReportFile()
    {
        return reportFile;
    }

    public void setClientLocale( Locale clientLocale )
    {
        this.clientLocale = clientLocale;
    }

    public Locale getClientLocale()
    {
        return clientLocale;
    }

    /**
     * @param index 0 to 4; 2 is the detail area, printed once per data row
     * @return the area
     * @throws ReportException if there is no such area
     */
    public Area getArea( int index ) throws ReportException
    {
        if( index < 0 || index >= areas.length )
        {
            throw new ReportException( "No area " + index );
        }
        return areas[index];
    }

    public SummaryInfo getSummaryInfo()
    {
        return summaryInfo;
    }

    public void setData( List<String> columns, List<Object[]> rows, boolean hasMoreRows )
    {
        this.columns = columns;
        this.rows = rows;
    }

    public List<String> getColumns()
    {
        return columns;
    }

    public List<Object[]> getRows()
    {
        return rows;
    }

    public void setUserData( Hashtable userData )
    {
        this.userData = userData;
    }

    public Hashtable getUserData()
    {
        return userData;
    }

    public void setPrompt( String name, String value )
    {
        prompts.put( name, value );
    }

    public Map<String, String> getPrompts()
    {
        return prompts;
    }

    /**
     * An area of the report, holding one section.
     */
    public static class Area
    {
        private final List<Section> sections = new ArrayList<>( List.of( new Section() ) );

        public Section getSection( int index ) throws ReportException
        {
            if( index < 0 || index >= sections.size() )
            {
                throw new ReportException( "No section " + index );
            }
            return sections.get( index );
        }
    }

    /**
     * Document information of the report.
     */
    public static class SummaryInfo
    {
        private String reportTitle;

        public void setReportTitle( String reportTitle )
        {
            this.reportTitle = reportTitle;
        }

        public String getReportTitle()
        {
            return reportTitle;
        }
    }
}
