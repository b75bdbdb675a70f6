-- Sample data for the example and the tests: two related tables, points in EPSG:4326.
CREATE TABLE public.cities (
	objectid integer PRIMARY KEY,
	name varchar(64) NOT NULL,
	pop integer,
	area double precision,
	founded date,
	shape geometry(Point, 4326)
);
CREATE TABLE public.landmarks (
	lid integer PRIMARY KEY,
	city_id integer NOT NULL REFERENCES public.cities (objectid),
	label text,
	visitors integer,
	lon double precision,
	lat double precision
);
CREATE INDEX cities_shape_idx ON public.cities USING GIST (shape);
INSERT INTO public.cities VALUES
	(1, 'Lisbon', 545000, 100.05, '1147-10-25', ST_SetSRID(ST_Point(-9.139, 38.722), 4326)),
	(2, 'Madrid', 3223000, 604.3, '0865-01-01', ST_SetSRID(ST_Point(-3.704, 40.417), 4326)),
	(3, 'Paris', 2161000, 105.4, '0508-01-01', ST_SetSRID(ST_Point(2.352, 48.857), 4326)),
	(4, 'Berlin', 3645000, 891.8, '1237-10-28', ST_SetSRID(ST_Point(13.405, 52.520), 4326)),
	(5, 'Rome', 2873000, 1285.0, '0753-04-21', ST_SetSRID(ST_Point(12.496, 41.903), 4326)),
	(6, 'Porto', 232000, 41.42, '1123-05-14', ST_SetSRID(ST_Point(-8.611, 41.150), 4326));
INSERT INTO public.landmarks VALUES
	(1, 1, 'Belem Tower', 600000, -9.216, 38.692),
	(2, 1, 'Jeronimos Monastery', 1000000, -9.207, 38.698),
	(3, 3, 'Eiffel Tower', 6000000, 2.295, 48.858),
	(4, 4, 'Brandenburg Gate', 3000000, 13.378, 52.516),
	(5, 5, 'Colosseum', 7600000, 12.492, 41.890);
ANALYZE public.cities;
ANALYZE public.landmarks;
