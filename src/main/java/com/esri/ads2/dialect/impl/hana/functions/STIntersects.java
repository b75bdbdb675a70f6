/*
 * Builds a HANA spatial intersection test. When the second part carries exactly one Envelope
 * parameter, the envelope's min and max corners become two WKT points for ST_IntersectsRectPlanar.
 * The SRID comes from that part's SQL text. Any other input falls through to the template given to
 * the constructor.
 */
package com.esri.ads2.dialect.impl.hana.functions;

import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.dialect.functions.TemplatedSQL;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

public class STIntersects implements IFunction
{

	private static final String TEMPLATE = "%1$s.ST_IntersectsRectPlanar(ST_GeomFromWKT('POINT(%2$s %3$s)', %4$s), ST_GeomFromWKT('POINT(%5$s %6$s)', %4$s)) = 1";

	private final IFunction defaultTemplate;

	public STIntersects( final String template )
	{
		this.defaultTemplate = new TemplatedSQL( template );
	}


	@Override
	public SQLPart translate( SQLPart... parts )
	{
		Envelope env = null;
		if ( parts[1].parameters().size() == 1 != false
			 && parts[1].parameters().get( 0 ).value instanceof Envelope )
		{
			env = (Envelope) parts[1].parameters().get( 0 ).value;
			SQLPart geoField = parts[0];
			// Only the digits are kept. If none remain, Integer.valueOf throws
			// NumberFormatException, which is an IllegalArgumentException, so sr becomes null and
			// the geographic adjustment is skipped.
			String srid = parts[1].SQL().replaceAll( "[^0-9]", "" );
			SpatialReference sr;
			try
			{
				sr = SpatialReference.create( Integer.valueOf( srid ) );
			}
			catch ( IllegalArgumentException e )
			{
				sr = null;
			}

			Double xmin = env.getXMin();
			Double xmax = env.getXMax();
			Double ymin = env.getYMin();
			Double ymax = env.getYMax();

			// For geographic references, only bounds exactly equal to zero are pushed outward by
			// the tolerance: xmin 0 becomes -tolerance and xmax 0 becomes +tolerance.
			if ( sr != null && sr.getCoordinateSystemType().equals( SpatialReference.Type.Geographic ) )
			{
				double tolerance = sr.getTolerance();
				if ( xmin.compareTo( 0d ) == 0 )
				{
					xmin = xmin - tolerance;
				}
				if ( ymin.compareTo( 0d ) == 0 )
				{
					ymin = ymin - tolerance;
				}
				if ( xmax.compareTo( 0d ) == 0 )
				{
					xmax = xmax + tolerance;
				}
				if ( ymax.compareTo( 0d ) == 0 )
				{
					ymax = ymax + tolerance;
				}
			}

			final String exp = String.format( TEMPLATE, geoField, xmin, ymin, srid, xmax, ymax );

			return new Expression( exp );
		}
		else
		{
			return this.defaultTemplate.translate( parts );
		}
	}
}
